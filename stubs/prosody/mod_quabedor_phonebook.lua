-- Stand-in for the service's phone-book backup (Component "phonebook.<domain>"), one saved phone book per user:
--   set <query xmlns='quabedor:phonebook'><phonebook name='phone book'><entry id><givenname/><familyname/>
--     <number type/>...</entry>...</phonebook></query>: keeps these entries as the user's backup (an empty
--     <phonebook/> deletes it);
--   get <query xmlns='quabedor:phonebook'><phonebook name='phone book'/></query>: the saved entries, same shape.
local st = require "util.stanza";

local xmlns_phonebook = "quabedor:phonebook";
local store = module:open_store("quabedor_phonebook"); -- user name -> { entries (preserialized <entry>) }

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if not query or query.name ~= "query" or query.attr.xmlns ~= xmlns_phonebook then return; end
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local book = query:get_child("phonebook");
	if stanza.attr.type == "set" and book then
		local entries = {};
		for entry in book:childtags("entry") do
			entries[#entries + 1] = st.preserialize(entry);
		end
		store:set(origin.username, #entries > 0 and { entries = entries } or nil);
		module:log("info", "%s saved %d phone book entries", origin.username, #entries);
		origin.send(st.reply(stanza));
	elseif stanza.attr.type == "get" then
		local reply = st.reply(stanza):query(xmlns_phonebook):tag("phonebook", { name = book and book.attr.name or "phone book" });
		local saved = store:get(origin.username);
		for _, entry in ipairs(saved and saved.entries or {}) do
			reply:add_child(st.deserialize(entry));
		end
		origin.send(reply);
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
	end
	return true;
end);
