-- Stand-in for the service's custom content (Component "ncc.<domain>"): texts the program shows in place of its own
-- on some screens (e.g. screen "COMMUNICATION", the connection wait dialog).
--   get <ncc xmlns='http://quabedor.com/protocol/ncc'><request lastset lastcont swidth sheight language branch brand
--     model/></ncc>: when a newer set than lastset is on offer, <ncc><set id='N'><content id='M' screen='NAME'>
--     <text>...</text></content>...</set></ncc> (an empty text withdraws a content); else an empty <ncc/>.
-- The content on offer is read at each request from the file "ncc.txt" in the server's data path, one content a
-- line: "SET CONTENT SCREEN text"; the set on offer is the highest SET.
local st = require "util.stanza";

local xmlns_ncc = "http://quabedor.com/protocol/ncc";

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local ncc = stanza.tags[1];
	if stanza.attr.type ~= "get" or not ncc or ncc.name ~= "ncc" or ncc.attr.xmlns ~= xmlns_ncc then return; end
	local request = ncc:get_child("request");
	local lastset = tonumber(request and request.attr.lastset) or 0;
	local contents, newest = {}, lastset;
	local f = io.open(prosody.paths.data .. "/ncc.txt");
	for line in f and f:lines() or function () end do
		local set, id, screen, text = line:match("^%s*(%d+)%s+(%d+)%s+(%S+)%s?(.*)$");
		if set then
			set = tonumber(set);
			if set > newest then newest, contents = set, {}; end
			if set == newest and set > lastset then contents[#contents + 1] = { id = id, screen = screen, text = text }; end
		end
	end
	if f then f:close(); end
	local reply = st.reply(stanza):tag("ncc", { xmlns = xmlns_ncc });
	if #contents > 0 then
		reply:tag("set", { id = tostring(newest) });
		for _, c in ipairs(contents) do
			reply:tag("content", { id = c.id, screen = c.screen }):text_tag("text", c.text):up();
		end
	end
	origin.send(reply);
	return true;
end);
