-- Stand-in for the service's update check (Component "update.<domain>"):
--   get <vm xmlns='http://quabedor.com/protocol/versionmanagement' type='short'><variant><branch/><brand/><model/>
--     </variant><version><major/><minor/><build/></version></vm>: when the release on offer is newer than the
--     version sent, <vm><version><major/><minor/><build/><descriptive_url>URL</descriptive_url></version></vm>;
--     else an empty <vm/> (up to date).
-- The release on offer is read at each request from the file "update.txt" in the server's data path, one line
-- "VERSION URL" (e.g. "1.2.0 http://services.talkwave.example/download"); no file: nothing on offer.
local st = require "util.stanza";

local xmlns_vm = "http://quabedor.com/protocol/versionmanagement";

local function parts(version)
	local t = {};
	for n in (version or ""):gmatch("%d+") do t[#t + 1] = tonumber(n); end
	return t;
end

local function newer(a, b)
	a, b = parts(a), parts(b);
	for i = 1, math.max(#a, #b) do
		if (a[i] or 0) ~= (b[i] or 0) then return (a[i] or 0) > (b[i] or 0); end
	end
	return false;
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local vm = stanza.tags[1];
	if stanza.attr.type ~= "get" or not vm or vm.name ~= "vm" or vm.attr.xmlns ~= xmlns_vm then return; end
	local sent = vm:get_child("version");
	local current = sent and table.concat({ sent:get_child_text("major") or "0", sent:get_child_text("minor") or "0",
		sent:get_child_text("build") or "0" }, ".");
	local reply = st.reply(stanza):tag("vm", { xmlns = xmlns_vm });
	local f = io.open(prosody.paths.data .. "/update.txt");
	local offer, url;
	if f then
		offer, url = (f:read("*l") or ""):match("^%s*(%S+)%s+(%S+)");
		f:close();
	end
	if offer and newer(offer, current) then
		local v = parts(offer);
		reply:tag("version"):text_tag("major", tostring(v[1] or 0)):text_tag("minor", tostring(v[2] or 0))
			:text_tag("build", tostring(v[3] or 0)):text_tag("descriptive_url", url):up();
	end
	origin.send(reply);
	return true;
end);
