-- Stand-in for the service's "invite a friend" by SMS (Component "invite.<domain>"):
--   get <query xmlns='http://quabedor.com/protocol/inviteafriend'/>: the languages of the SMS invitation,
--     <query><template type='sms'><language iso_639_3_code='fra' iso_639_3_name='Français'/>...</template></query>;
--   set <query type='sms' iso_639_3_code='fra' fromName='Name'><phoneNumber>+336...</phoneNumber>...</query>: the
--     invitation in that language to each number. The SMS network is not rebuilt: each SMS (number and text) is
--     appended to the SMS log, sms.log in the server's data path. Something not a phone number: modify/bad-request.
local st = require "util.stanza";

local xmlns_invite = "http://quabedor.com/protocol/inviteafriend";
local templates = {
	{ "fra", "Français", "%s vous invite à rejoindre Talkwave, la messagerie instantanée sur votre portable : http://services.%s/" },
	{ "eng", "English", "%s invites you to join Talkwave, instant messaging on your mobile phone: http://services.%s/" },
	{ "deu", "Deutsch", "%s lädt Sie zu Talkwave ein, dem Instant Messenger für Ihr Handy: http://services.%s/" },
	{ "spa", "Español", "%s te invita a Talkwave, la mensajería instantánea en tu móvil: http://services.%s/" },
	{ "ita", "Italiano", "%s ti invita su Talkwave, la messaggistica istantanea sul tuo cellulare: http://services.%s/" },
	{ "nld", "Nederlands", "%s nodigt je uit voor Talkwave, instant messaging op je mobiel: http://services.%s/" },
	{ "por", "Português", "%s convida-o para o Talkwave, mensagens instantâneas no seu telemóvel: http://services.%s/" },
};
local domain = module.host:match("^[^.]+%.(.+)$");

local function sms(number, text)
	local f = io.open(prosody.paths.data .. "/sms.log", "a");
	f:write(os.date("!%Y-%m-%dT%H:%M:%SZ"), "\t", number, "\t", text, "\n");
	f:close();
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if not query or query.name ~= "query" or query.attr.xmlns ~= xmlns_invite then return; end
	if stanza.attr.type == "get" then
		local reply = st.reply(stanza):query(xmlns_invite):tag("template", { type = "sms" });
		for _, t in ipairs(templates) do
			reply:tag("language", { iso_639_3_code = t[1], iso_639_3_name = t[2] }):up();
		end
		origin.send(reply);
	elseif stanza.attr.type == "set" then
		local template;
		for _, t in ipairs(templates) do
			if t[1] == query.attr.iso_639_3_code then template = t[3]; end
		end
		local numbers = {};
		for phone in query:childtags("phoneNumber") do
			local number = phone:get_text():gsub("[%s%.%-]", "");
			if not number:match("^%+?%d%d%d%d%d%d+$") then
				origin.send(st.error_reply(stanza, "modify", "bad-request",
					"Le numéro « " .. phone:get_text() .. " » n’est pas un numéro de téléphone."));
				return true;
			end
			numbers[#numbers + 1] = number;
		end
		if not template or query.attr.type ~= "sms" or #numbers == 0 then
			origin.send(st.error_reply(stanza, "modify", "bad-request"));
			return true;
		end
		local text = template:format(query.attr.fromName or stanza.attr.from, domain);
		for _, number in ipairs(numbers) do
			sms(number, text);
		end
		module:log("info", "%s invited %d number(s) by SMS", stanza.attr.from, #numbers);
		origin.send(st.reply(stanza));
	end
	return true;
end);
