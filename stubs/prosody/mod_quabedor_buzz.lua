-- Stand-in for the service's Buzz (Component "buzz.<domain>"): a short call-me notice from one user to another.
--   set <buzz xmlns='http://quabedor.com/protocol/buzz' type='call|chat|message'><recipient>JID</recipient><message>text</message></buzz>
--     refused (as the client reads the error) when the sender is not subscribed to the recipient's presence
--     (cancel/registration-required), the recipient has no phone number (cancel/not-acceptable) or has turned
--     Buzz off in his account settings, jabber:iq:private <quabedor xmlns='.../accountsettings'><allowbuzz>
--     (cancel/service-unavailable); else kept as unread and sent to the recipient's sessions as
--     <message from='sender'><x xmlns='.../buzz' type id/><body>text</body></message>. A recipient who is offline
--     would have got an SMS: the stand-in appends it to the SMS log (data path, sms.log) instead.
--   get <buzz xmlns='.../buzz-unread-retrieval'/>: the user's unread Buzz, <item from><x stamp id type/><body/></item>...
--   set <buzz xmlns='.../buzz-status' id status='read'/>: marks it read, and tells the user's sessions
--     <message><buzz xmlns='.../buzz-status' id/></message>.
local st = require "util.stanza";
local jid_split, jid_bare = require "util.jid".split, require "util.jid".bare;
local new_id = require "util.id".short;
local datetime = require "util.datetime".datetime;
local storagemanager = require "core.storagemanager";
local rostermanager = require "core.rostermanager";

local xmlns = "http://quabedor.com/protocol/";
local domain = module.host:match("^[^.]+%.(.+)$");
local store = module:open_store("quabedor_buzz"); -- recipient user name -> list of { id, from, type, body, stamp, read }
local phones, private; -- opened at first use: the other hosts may start after this one

local function sms(number, text)
	local f = io.open(prosody.paths.data .. "/sms.log", "a");
	f:write(os.date("!%Y-%m-%dT%H:%M:%SZ"), "\t", number, "\t", text, "\n");
	f:close();
end

local function buzz_allowed(username)
	private = private or storagemanager.open(domain, "private", "map");
	local settings = private:get(username, "quabedor:" .. xmlns .. "accountsettings");
	local allow = settings and st.deserialize(settings):get_child_text("allowbuzz");
	return allow ~= nil and allow:lower() == "true";
end

local function send_buzz(origin, stanza, buzz)
	local from = jid_bare(stanza.attr.from);
	local to = jid_bare(buzz:get_child_text("recipient") or "");
	local username, host = jid_split(to);
	if not username or host ~= domain then
		return origin.send(st.error_reply(stanza, "modify", "jid-malformed"));
	end
	local item = rostermanager.load_roster(origin.username, origin.host)[to];
	if not item or (item.subscription ~= "to" and item.subscription ~= "both") then
		return origin.send(st.error_reply(stanza, "cancel", "registration-required"));
	end
	phones = phones or storagemanager.open("validate." .. domain, "quabedor_validate");
	local phone = phones:get(username);
	if not phone or not phone.number or phone.number == "" then
		return origin.send(st.error_reply(stanza, "cancel", "not-acceptable"));
	end
	if not buzz_allowed(username) then
		return origin.send(st.error_reply(stanza, "cancel", "service-unavailable"));
	end
	local entry = { id = new_id(), from = from, type = buzz.attr.type or "message",
		body = buzz:get_child_text("message") or "", stamp = datetime(), read = false };
	local list = store:get(username) or {};
	list[#list + 1] = entry;
	store:set(username, list);
	local sessions = prosody.bare_sessions[to];
	if sessions then
		module:send(st.message({ from = from, to = to })
			:tag("x", { xmlns = xmlns .. "buzz", type = entry.type, id = entry.id }):up()
			:text_tag("body", entry.body));
	else
		sms(phone.number, from .. " : " .. entry.body);
	end
	module:log("info", "Buzz %s from %s to %s", entry.id, from, to);
	origin.send(st.reply(stanza));
end

local function unread(origin, stanza)
	local reply = st.reply(stanza):tag("buzz", { xmlns = xmlns .. "buzz-unread-retrieval" });
	for _, entry in ipairs(store:get(origin.username) or {}) do
		if not entry.read then
			reply:tag("item", { from = entry.from })
				:tag("x", { stamp = entry.stamp, id = entry.id, type = entry.type }):up()
				:text_tag("body", entry.body):up();
		end
	end
	origin.send(reply);
end

local function mark_read(origin, stanza, buzz)
	local list = store:get(origin.username) or {};
	for _, entry in ipairs(list) do
		if entry.id == buzz.attr.id then
			entry.read = true;
			store:set(origin.username, list);
			module:send(st.message({ from = module.host, to = origin.username .. "@" .. origin.host })
				:tag("buzz", { xmlns = xmlns .. "buzz-status", id = entry.id }));
			return origin.send(st.reply(stanza));
		end
	end
	origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local buzz = stanza.tags[1];
	if not buzz or buzz.name ~= "buzz" or stanza.attr.type == "result" or stanza.attr.type == "error" then
		return;
	end
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
	elseif stanza.attr.type == "set" and buzz.attr.xmlns == xmlns .. "buzz" then
		send_buzz(origin, stanza, buzz);
	elseif stanza.attr.type == "get" and buzz.attr.xmlns == xmlns .. "buzz-unread-retrieval" then
		unread(origin, stanza);
	elseif stanza.attr.type == "set" and buzz.attr.xmlns == xmlns .. "buzz-status" then
		mark_read(origin, stanza, buzz);
	else
		origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
	end
	return true;
end);
