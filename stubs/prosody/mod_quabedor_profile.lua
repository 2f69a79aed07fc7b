-- Stand-in for the service's user profiles (http://jabber.org/protocol/profile), loaded in two places:
--  * as Component "uprofile.<domain>": <iq type='set'><profile><x xmlns='jabber:x:data' type='submit'> with the fields
--    birth_dayofmonth, birth_month, birth_year, gender, country, region, locality stores the sender's profile (the fields
--    sent replace the stored ones; none sent clears it);
--  * on the domain (modules_enabled): <iq type='get' to='user@DOMAIN[/resource]'><profile/></iq> is answered by the server
--    with that user's stored fields as <profile><x type='result'><field var><value>…, or item-not-found when there are none.
-- Profiles are kept in the domain's store "quabedor_profile", keyed by user name.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local storagemanager = require "core.storagemanager";

local xmlns_profile, xmlns_data = "http://jabber.org/protocol/profile", "jabber:x:data";
local fields = { "birth_dayofmonth", "birth_month", "birth_year", "gender", "country", "region", "locality" };
local known = {};
for _, var in ipairs(fields) do known[var] = true; end

if module:get_host_type() == "component" then
	local domain = module:get_option_string("profile_domain", (module.host:gsub("^[^.]+%.", "")));
	local store; -- opened at first use: the domain may start after this component

	module:hook("iq-set/host/" .. xmlns_profile .. ":profile", function (event)
		local origin, stanza = event.origin, event.stanza;
		local username, host = jid_split(stanza.attr.from);
		if not username or host ~= domain then
			origin.send(st.error_reply(stanza, "auth", "forbidden"));
			return true;
		end
		local profile, any = {}, false;
		local x = stanza.tags[1]:get_child("x", xmlns_data);
		for field in (x or st.stanza("x")):childtags("field") do
			local var, value = field.attr.var, field:get_child_text("value");
			if known[var] and value and value ~= "" then
				profile[var] = value;
				any = true;
			end
		end
		store = store or storagemanager.open(domain, "quabedor_profile");
		store:set(username, any and profile or nil);
		origin.send(st.reply(stanza));
		return true;
	end);
	return;
end

local store = module:open_store("quabedor_profile");

local function get_profile(event)
	local origin, stanza = event.origin, event.stanza;
	local username = jid_split(stanza.attr.to);
	local profile = store:get(username);
	if not profile then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local reply = st.reply(stanza):tag("profile", { xmlns = xmlns_profile }):tag("x", { xmlns = xmlns_data, type = "result" })
		:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_profile):up();
	for _, var in ipairs(fields) do
		if profile[var] then
			reply:tag("field", { var = var }):text_tag("value", profile[var]):up();
		end
	end
	origin.send(reply);
	return true;
end

-- the own profile is asked from the user's own full JID, others' from their bare JID
module:hook("iq-get/bare/" .. xmlns_profile .. ":profile", get_profile);
module:hook("iq-get/self/" .. xmlns_profile .. ":profile", get_profile);
module:hook("iq/full", function (event)
	local child = event.stanza.tags[1];
	if event.stanza.attr.type == "get" and child and child.name == "profile" and child.attr.xmlns == xmlns_profile then
		return get_profile(event);
	end
end, 10);
