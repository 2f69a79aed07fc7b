-- Stand-in for the service's multicast (XEP-0033, host module on the domain): a message sent to the domain with
-- <addresses xmlns='http://jabber.org/protocol/address'><address type='to|cc|bcc' jid='...'/>...</addresses>
-- (one text message to a group or to chosen contacts) is delivered as a copy to each address, from the sender;
-- the copies list the to/cc addresses marked delivered='true' and no bcc addresses.
local st = require "util.stanza";

local xmlns_address = "http://jabber.org/protocol/address";

module:add_feature(xmlns_address);

module:hook("message/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local addresses = stanza:get_child("addresses", xmlns_address);
	if not addresses then
		return; -- not a multicast: left to the other handlers
	end
	local targets = {};
	for address in addresses:childtags("address") do
		if address.attr.jid then
			targets[#targets + 1] = address.attr.jid;
		end
	end
	if #targets == 0 then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "No address to deliver to"));
		return true;
	end
	local copy = st.clone(stanza);
	copy:maptags(function (child)
		if child.name == "addresses" and child.attr.xmlns == xmlns_address then
			child:maptags(function (address)
				if address.attr.type == "bcc" then
					return nil;
				end
				address.attr.delivered = "true";
				return address;
			end);
		end
		return child;
	end);
	for _, target in ipairs(targets) do
		local one = st.clone(copy);
		one.attr.to = target;
		module:send(one, origin);
	end
	return true;
end, 10);
