-- Stand-in for the service's chat room directory beside the MUC service (loaded on conference.<domain> next to
-- Prosody's "muc"): answers the client's room search (jabber:iq:search with RSM) from the rooms that exist, lists a
-- room's occupants in its disco#items (an empty list for a room not created yet), keeps the room's maximum number
-- of users from the configuration form and returns the join presence's <x/> with a join error.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local mod_muc = module:depends "muc";
local MUC = "http://jabber.org/protocol/muc";

local function count_occupants(room)
	local n = 0;
	for _ in room:each_occupant() do n = n + 1; end
	return n;
end

-- The name shown and joined: the configured title when it only differs from the room's node in case.
local function room_name(room)
	local node = jid_split(room.jid);
	local name = room:get_name();
	if name and name:lower() == node then return name; end
	return node;
end

-- Room search: x:data fields name (part of the name, or exact names with name_is_exact_match),
-- include_password_protected; RSM index/max.
module:hook("iq-set/host/jabber:iq:search:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local form = query:get_child("x", "jabber:x:data");
	local names, exact, with_password = {}, false, true;
	for field in (form and form:childtags("field") or function () end) do
		local value = field:get_child_text("value") or "";
		if field.attr.var == "name" then
			names[#names + 1] = value:lower();
		elseif field.attr.var == "name_is_exact_match" then
			exact = value == "1" or value == "true";
		elseif field.attr.var == "include_password_protected" then
			with_password = value ~= "0" and value ~= "false";
		end
	end
	local found = {};
	for room in mod_muc.each_room() do
		local name = room_name(room);
		local match = not exact and not room:get_hidden() and (with_password or not room:get_password());
		for _, wanted in ipairs(names) do
			if exact then match = match or name:lower() == wanted;
			elseif not name:lower():find(wanted, 1, true) then match = false; end
		end
		if match then found[#found + 1] = { name = name, room = room }; end
	end
	table.sort(found, function (a, b) return a.name:lower() < b.name:lower(); end);

	local set = query:get_child("set", "http://jabber.org/protocol/rsm");
	local index = set and tonumber(set:get_child_text("index")) or 0;
	local max = set and tonumber(set:get_child_text("max")) or #found;
	local reply = st.reply(stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("reported");
	for _, var in ipairs({ "name", "num_users", "num_max_users", "is_password_protected" }) do
		reply:tag("field", { var = var }):up();
	end
	reply:up();
	for i = index + 1, math.min(#found, index + max) do
		local room = found[i].room;
		local values = { name = found[i].name, num_users = tostring(count_occupants(room)),
			num_max_users = tostring(room._data.max_users or 0),
			is_password_protected = room:get_password() and "true" or "false" };
		reply:tag("item");
		for _, var in ipairs({ "name", "num_users", "num_max_users", "is_password_protected" }) do
			reply:tag("field", { var = var }):tag("value"):text(values[var]):up():up();
		end
		reply:up();
	end
	reply:up():tag("set", { xmlns = "http://jabber.org/protocol/rsm" });
	if found[index + 1] then
		reply:tag("first", { index = tostring(index) }):text(found[index + 1].name):up();
		reply:tag("last"):text(found[math.min(#found, index + max)].name):up();
	end
	reply:tag("count"):text(tostring(#found)):up();
	origin.send(reply);
	return true;
end);

-- A room's disco#items: its occupants; a room not created yet has none.
module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.tags[1].attr.node then return; end
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	if room then
		for occupant_jid in room:each_occupant() do
			reply:tag("item", { jid = occupant_jid, name = select(3, jid_split(occupant_jid)) }):up();
		end
	end
	origin.send(reply);
	return true;
end, 1);

-- The maximum number of users, set with the configuration form and checked on joining.
module:hook("muc-config-form", function (event)
	table.insert(event.form, { name = "muc#roomconfig_maxusers", type = "text-single", label = "Maximum Number of Occupants",
		value = tostring(event.room._data.max_users or "") });
end);
module:hook("muc-config-submitted/muc#roomconfig_maxusers", function (event)
	event.room._data.max_users = tonumber(event.value);
end);
module:hook("muc-occupant-pre-join", function (event)
	local room = event.room;
	if room._data.max_users and count_occupants(room) >= room._data.max_users then
		event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", nil, room.jid):up());
		return true;
	end
end, -30);

-- An error to a join presence carries the <x xmlns='…/muc'/> (with its password) of the presence it answers.
module:hook("presence/full", function (event)
	local x = event.stanza.attr.type == nil and event.stanza:get_child("x", MUC);
	if not x then return; end
	local origin = event.origin;
	event.origin = setmetatable({ send = function (reply)
		if reply.name == "presence" and reply.attr.type == "error" and not reply:get_child("x", MUC) then
			reply:reset():add_child(st.clone(x));
		end
		return origin.send(reply);
	end }, { __index = origin, __newindex = origin });
end, 10);
