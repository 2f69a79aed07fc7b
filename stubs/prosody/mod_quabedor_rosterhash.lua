-- Stand-in for the service's roster hash (host module on the domain): answers
-- <iq type='get' to='DOMAIN'><query xmlns='http://quabedor.com/protocols/rosterhash'/></iq> with
-- <query ...><hash>H</hash></query>, H being a SHA-1 of the user's roster (items, names, subscriptions, groups),
-- so it changes whenever the roster does and the client loads its cached roster only while it is unchanged.
local st = require "util.stanza";
local sha1 = require "util.hashes".sha1;
local load_roster = require "core.rostermanager".load_roster;

local xmlns_rosterhash = "http://quabedor.com/protocols/rosterhash";

local function roster_hash(username, host)
	local roster = load_roster(username, host) or {};
	local lines = {};
	for jid, item in pairs(roster) do
		if jid then
			local groups = {};
			for group in pairs(item.groups or {}) do
				groups[#groups + 1] = group;
			end
			table.sort(groups);
			lines[#lines + 1] = table.concat({ jid, item.name or "", item.subscription or "", item.ask or "",
				table.concat(groups, "\1") }, "\0");
		end
	end
	table.sort(lines);
	return sha1(table.concat(lines, "\n"), true);
end

module:hook("iq-get/host/" .. xmlns_rosterhash .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	origin.send(st.reply(stanza):query(xmlns_rosterhash)
		:text_tag("hash", roster_hash(origin.username, origin.host)));
	return true;
end);
