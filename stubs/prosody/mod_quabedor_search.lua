-- Stand-in for the service's user directory (Component "search.<domain>"): searches the accounts registered on the
-- domain by (part of) their user name.
-- <iq type='set' to='search.DOMAIN'><query xmlns='jabber:iq:search'><set xmlns='http://jabber.org/protocol/rsm'><max>N</max>
--   [<after>NAME</after> | <before>NAME</before>]</set><x xmlns='jabber:x:data'><field var='search|username'><value>TEXT</value>…
-- answers <query xmlns='jabber:iq:search'><x xmlns='jabber:x:data' type='result'><item><field var='username'>…<field var='jid'>…
--   </item>…</x><set xmlns='http://jabber.org/protocol/rsm'><first index='I'>…</first><last>…</last><count>TOTAL</count></set></query>
-- The matches are sorted by user name; a page starts after (or ends before) the name the client gives.
local st = require "util.stanza";
local usermanager = require "core.usermanager";

local xmlns_search, xmlns_rsm, xmlns_data = "jabber:iq:search", "http://jabber.org/protocol/rsm", "jabber:x:data";
local domain = module:get_option_string("search_domain", (module.host:gsub("^[^.]+%.", "")));

local function field_value(x, var)
	for field in x:childtags("field") do
		if field.attr.var == var then
			return field:get_child_text("value");
		end
	end
end

module:hook("iq/host/" .. xmlns_search .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "set" then
		origin.send(st.reply(stanza):query(xmlns_search)
			:tag("x", { xmlns = xmlns_data, type = "form" })
			:tag("field", { var = "search", type = "text-single", label = "Search" }));
		return true;
	end
	local query = stanza.tags[1];
	local x = query:get_child("x", xmlns_data);
	local term = x and (field_value(x, "search") or field_value(x, "username")) or query:get_child_text("username");
	if not term or term:match("^%s*$") then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "Veuillez saisir un terme de recherche."));
		return true;
	end
	term = term:lower();

	local matches = {};
	for username in usermanager.users(domain) do
		if username:lower():find(term, 1, true) then
			matches[#matches + 1] = username;
		end
	end
	table.sort(matches);

	local set = query:get_child("set", xmlns_rsm);
	local max = tonumber(set and set:get_child_text("max")) or 20;
	local after, before = set and set:get_child_text("after"), set and set:get_child_text("before");
	local first = 1;
	if after then
		first = #matches + 1;
		for i, username in ipairs(matches) do
			if username > after then first = i; break; end
		end
	elseif before then
		local last = 0;
		for i, username in ipairs(matches) do
			if username < before then last = i; end
		end
		first = math.max(1, last - max + 1);
		max = math.min(max, last);
	end
	local last = math.min(#matches, first + max - 1);

	local reply = st.reply(stanza):query(xmlns_search):tag("x", { xmlns = xmlns_data, type = "result" })
		:tag("reported")
			:tag("field", { var = "username", label = "Username" }):up()
			:tag("field", { var = "jid", label = "JID" }):up()
		:up();
	for i = first, last do
		reply:tag("item")
			:tag("field", { var = "username" }):text_tag("value", matches[i]):up()
			:tag("field", { var = "jid" }):text_tag("value", matches[i] .. "@" .. domain):up()
		:up();
	end
	reply:up():tag("set", { xmlns = xmlns_rsm });
	if first <= last then
		reply:text_tag("first", matches[first], { index = tostring(first - 1) }):text_tag("last", matches[last]);
	end
	reply:text_tag("count", tostring(#matches));
	module:log("debug", "search for %q: %d of %d", term, last - first + 1, #matches);
	origin.send(reply);
	return true;
end);

module:add_feature(xmlns_search);
