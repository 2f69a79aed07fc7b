-- Stand-in for the service's phone-number registry (Component "validate.<domain>"):
-- <iq type='get|set' to='validate.DOMAIN'><validate xmlns='http://quabedor.com/protocol/validate'>[<p cc='CC'>+number</p>][<c>answer</c>]</validate></iq>
--   get: answers <validate><p>+number</p></validate> with the user's registered number (no <p> when none);
--   set: a non-empty <p> registers that number (with its country code), an empty <p> deletes it; answers as get;
--     a number not in international form (+ and at least 7 digits) is not registered: answered with no <p>.
-- Numbers are kept in the store "quabedor_validate" of this host, keyed by user name: { number = "+...", cc = "FR" }.
-- The real service checked the number against the phone network (an SMS); this stand-in takes it as given.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local xmlns_validate = "http://quabedor.com/protocol/validate";
local store = module:open_store("quabedor_validate");

local function reply_with(stanza, entry)
	local reply = st.reply(stanza):tag("validate", { xmlns = xmlns_validate });
	if entry and entry.number and entry.number ~= "" then
		reply:text_tag("p", entry.number);
	end
	return reply;
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local validate = stanza.tags[1];
	if not validate or validate.name ~= "validate" or validate.attr.xmlns ~= xmlns_validate then
		return;
	end
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then
		return true;
	end
	local username, host = jid_split(stanza.attr.from);
	if not username or not prosody.hosts[host] or prosody.hosts[host].type ~= "local" then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local entry = store:get(username);
	if stanza.attr.type == "set" then
		local p = validate:get_child("p");
		if p then
			local number = p:get_text();
			if number ~= "" and not number:match("^%+%d%d%d%d%d%d%d+$") then
				-- not an international number: nothing registered, answered with no <p>
				origin.send(reply_with(stanza, nil));
				return true;
			elseif number ~= "" then
				entry = { number = number, cc = p.attr.cc };
				module:log("info", "%s registered the phone number %s (%s)", username, number, p.attr.cc or "?");
			else
				entry = nil;
				module:log("info", "%s deleted the phone number", username);
			end
			store:set(username, entry);
		end
	end
	origin.send(reply_with(stanza, entry));
	return true;
end);
