-- Stand-in for the service's batch roster update (host module on the domain): the client sends one roster set with
-- several <item>s (id Quabedor_RosterUpdate: a group created, renamed, edited or deleted changes every member at once),
-- which a standard server refuses (one item per set). Each item is handed to mod_roster as a set of its own; the
-- client gets one answer: the first error, or a result when every item was applied.
local st = require "util.stanza";

module:hook("iq/self/jabber:iq:roster:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if stanza.attr.type ~= "set" or #query.tags < 2 then
		return; -- mod_roster
	end
	local failed;
	local proxy = setmetatable({ send = function (reply)
		if reply.attr.type == "error" then failed = failed or reply; end
	end }, { __index = origin });
	for item in query:childtags("item") do
		local single = st.clone(stanza);
		single.tags[1]:maptags(function () return nil; end);
		single.tags[1]:add_child(st.clone(item));
		module:fire_event("iq/self/jabber:iq:roster:query", { origin = proxy, stanza = single });
	end
	if failed then
		failed.attr.id = stanza.attr.id;
		origin.send(failed);
	else
		origin.send(st.reply(stanza));
	end
	return true;
end, 10);
