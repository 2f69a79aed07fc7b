-- Stand-in for the service's gateways to other IM networks (Component "<network>.<domain>", e.g. "icq.<domain>").
-- The other networks are not rebuilt: this only keeps the user's registration (XEP-0100 style, jabber:iq:register):
--   get: <query><registered/><username>name</username></query> when registered (<user> on "msn."), else the fields to fill;
--   set <username/><password/> (or <user/><pass/>): keeps them and puts the gateway in the user's roster (subscription
--     both), as a gateway does once logged in; set <remove/>: forgets them and takes the gateway out of the roster.
-- A subscription to "contact%host@<network>.<domain>" would have been passed to the other network: it is only logged.
local st = require "util.stanza";
local jid_split, jid_bare = require "util.jid".split, require "util.jid".bare;
local rostermanager = require "core.rostermanager";

local store = module:open_store("quabedor_gateway"); -- user bare JID -> { username, password }
local user_tag = module.host:match("^msn%.") and "user" or "username";

local function set_roster(jid, subscription)
	local username, host = jid_split(jid);
	local roster = rostermanager.load_roster(username, host);
	if not roster then return; end
	if subscription then
		roster[module.host] = { subscription = subscription, groups = {} };
	else
		roster[module.host] = nil;
	end
	rostermanager.save_roster(username, host, roster, module.host);
	rostermanager.roster_push(username, host, module.host);
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local user = jid_bare(stanza.attr.from);
	local query = stanza.tags[1];
	if not query or query.name ~= "query" or query.attr.xmlns ~= "jabber:iq:register" then return; end
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	if stanza.attr.type == "get" then
		local reply = st.reply(stanza):query("jabber:iq:register");
		local account = store:get(user);
		if account then
			reply:tag("registered"):up():text_tag(user_tag, account.username);
		else
			reply:text_tag("instructions", "Nom d’utilisateur et mot de passe"):tag(user_tag):up()
				:tag(user_tag == "user" and "pass" or "password"):up();
		end
		origin.send(reply);
	elseif stanza.attr.type == "set" and query:get_child("remove") then
		if not store:get(user) then
			origin.send(st.error_reply(stanza, "cancel", "registration-required"));
			return true;
		end
		store:set(user, nil);
		origin.send(st.reply(stanza));
		set_roster(user, nil);
		module:log("info", "%s unregistered from %s", user, module.host);
	elseif stanza.attr.type == "set" then
		local username = query:get_child_text("username") or query:get_child_text("user");
		local password = query:get_child_text("password") or query:get_child_text("pass");
		if not username or username == "" or not password or password == "" then
			origin.send(st.error_reply(stanza, "modify", "not-acceptable"));
			return true;
		end
		store:set(user, { username = username, password = password });
		origin.send(st.reply(stanza));
		set_roster(user, "both");
		module:log("info", "%s registered with %s as %s", user, module.host, username);
	end
	return true;
end);

module:hook("presence/bare", function (event)
	local stanza = event.stanza;
	if stanza.attr.type == "subscribe" then
		module:log("info", "%s asks %s for a subscription (would go to the other network)", stanza.attr.from, stanza.attr.to);
	end
	return true;
end);
