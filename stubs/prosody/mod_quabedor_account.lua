-- Stand-in for the service's own-account settings (host module on the domain), in front of Prosody's
-- mod_user_account_management for the user's own jabber:iq:register:
--   get: <query><registered/><username>U</username><password/><email>E</email></query>, E being the e-mail given at
--        registration or set since (the store "account_details" that mod_register keeps the registration fields in);
--   set <username>U</username><email>E</email> without <password>: stores E as the account's e-mail.
-- Anything else (password change, <remove/>) is left to mod_user_account_management.
local st = require "util.stanza";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local account_details = module:open_store("account_details");

module:hook("iq/self/jabber:iq:register:query", function (event)
	local session, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if stanza.attr.type == "get" then
		local details = account_details:get(session.username) or {};
		session.send(st.reply(stanza):query("jabber:iq:register")
			:tag("registered"):up()
			:text_tag("username", session.username)
			:tag("password"):up()
			:text_tag("email", details.email or ""));
		return true;
	end
	local email = query:get_child("email");
	if stanza.attr.type ~= "set" or not email or query:get_child("password") or query:get_child("remove") then
		return; -- mod_user_account_management
	end
	if nodeprep(query:get_child_text("username") or "") ~= session.username then
		session.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local details = account_details:get(session.username) or {};
	details.email = email:get_text();
	if not account_details:set(session.username, details) then
		session.send(st.error_reply(stanza, "wait", "internal-server-error"));
		return true;
	end
	module:log("info", "%s changed the account's e-mail", session.username);
	session.send(st.reply(stanza));
	return true;
end, 10);
