-- Stand-in for the service's "password by SMS" web page (Component "www.talkora.example", served over HTTPS):
--   GET /services/dbrequests/retrievePasswordSMS.php?phonenumber=+336...
--     finds the account whose registered phone number (validate.<domain>) is that number and sends it the user name
--     and password by SMS: <result>...</result>; an unknown number: <error>...</error>.
-- The SMS network is not rebuilt: the SMS (number and text) is appended to the SMS log, sms.log in the data path.
local http = require "net.http";
local storagemanager = require "core.storagemanager";
local usermanager = require "core.usermanager";

local domain = module:get_option_string("quabedor_domain", "talkwave.example");

local function sms(number, text)
	local f = io.open(prosody.paths.data .. "/sms.log", "a");
	f:write(os.date("!%Y-%m-%dT%H:%M:%SZ"), "\t", number, "\t", text, "\n");
	f:close();
end

local function handle(event)
	local number = http.formdecode(event.request.url.query or "").phonenumber or "";
	local phones = storagemanager.open("validate." .. domain, "quabedor_validate");
	event.response.headers.content_type = "text/xml; charset=utf-8";
	if number ~= "" then
		for username in phones:users() do
			local entry = phones:get(username);
			if entry and entry.number == number then
				sms(number, "Talkwave : nom d’utilisateur " .. username .. ", mot de passe "
					.. (usermanager.get_password(username, domain) or "?"));
				module:log("info", "password of %s sent by SMS to %s", username, number);
				return "<result>Un SMS avec vos informations de compte a été envoyé au " .. number .. ".</result>";
			end
		end
	end
	return "<error>Le numéro " .. number .. " n’est pas enregistré.</error>";
end

module:depends("http");
module:provides("http", {
	default_path = "/services/dbrequests";
	route = { ["GET /retrievePasswordSMS.php"] = handle };
});
