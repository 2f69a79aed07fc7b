-- Stand-in for the service's front ends: a stream (socket or BOSH) addressed to any of the names in
-- frontend_hosts is served as the domain of the first VirtualHost, so every user lands on one domain.
module:set_global();

local encodings = require "util.encodings";
local modulemanager = require "core.modulemanager";

local aliases = {};
for _, name in ipairs(module:get_option_array("frontend_hosts", {})) do
	aliases[name] = true;
end
local domain = module:get_option_string("frontend_domain", "talkwave.example");

local nameprep = encodings.stringprep.nameprep;
if not encodings.stringprep.frontend_nameprep then
	encodings.stringprep.frontend_nameprep = nameprep;
	encodings.stringprep.nameprep = function (name, ...)
		local prepped = nameprep(name, ...);
		if prepped and aliases[prepped] then
			return domain;
		end
		return prepped;
	end
end

-- mod_bosh keeps the raw `to` as the session's host (its features, login and reply `from`): serve the domain.
module:hook("bosh-session", function (event)
	if aliases[event.session.host] then
		event.session.host = domain;
	end
end);

-- The client sends no BOSH `ver`, so it gets the legacy HTTP error codes (XEP-0124 "Legacy HTTP error codes")
-- instead of a terminal binding condition, e.g. 404 for an unknown session after a server restart.
local legacy_codes = { ["bad-request"] = 400, ["improper-addressing"] = 400, ["policy-violation"] = 403,
	["host-unknown"] = 404, ["host-gone"] = 404, ["item-not-found"] = 404 };
module:hook_object_event(require "net.http.server", "POST /http-bind/", function (event)
	local response = event.response;
	local send = response.send;
	response.send = function (self, body)
		local condition = body and body:match("^<body[^>]*condition=['\"]([%w%-]+)['\"]");
		if condition and legacy_codes[condition] and not (event.request.body or ""):find(" ver=", 1, true) then
			self.status_code = legacy_codes[condition];
		end
		return send(self, body);
	end;
end, 10);

-- mod_c2s and mod_bosh keep the nameprep they found when loaded: load them again if they came first.
for _, name in ipairs({ "c2s", "bosh" }) do
	if modulemanager.is_loaded("*", name) then
		modulemanager.reload("*", name);
	end
end
