-- Prosody configuration for the local stand-in of the service's XMPP server (Debian's prosody + prosody-modules).
-- Start: prosody --config stubs/prosody/prosody.cfg.lua, with QUABEDOR_PROSODY_DATA set to a scratch folder.
-- The service's own parts are the mod_quabedor_*.lua modules beside this file.

plugin_paths = { ENV_QUABEDOR_STUBS .. "/prosody", "/usr/lib/prosody/modules", "/usr/share/prosody-modules" }
data_path = ENV_QUABEDOR_PROSODY_DATA
pidfile = ENV_QUABEDOR_PROSODY_DATA .. "/prosody.pid"
run_as_root = true
daemonize = false
certificates = ENV_QUABEDOR_PROSODY_DATA
log = { info = ENV_QUABEDOR_PROSODY_DATA .. "/prosody.log"; error = ENV_QUABEDOR_PROSODY_DATA .. "/prosody.err" }

interfaces = { ENV_QUABEDOR_SERVER_IP }
c2s_ports = { 5222 }
http_ports = { 8080 }
http_interfaces = { ENV_QUABEDOR_SERVER_IP }
https_ports = { }
bosh_max_inactivity = 120
consider_bosh_secure = true

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
additional_registration_fields = { "email" }
authentication = "internal_plain"
storage = "internal"

-- The front ends answered for every o<N>.talkwave.example name as the one domain talkwave.example.
frontend_hosts = { "o.talkwave.example", "o0.talkwave.example", "o1.talkwave.example", "o2.talkwave.example", "o3.talkwave.example",
	"o4.talkwave.example", "o5.talkwave.example", "o6.talkwave.example", "o7.talkwave.example", "o8.talkwave.example", "o9.talkwave.example" }

modules_enabled = {
	"quabedor_frontend"; "quabedor_rosterhash";
	"roster"; "saslauth"; "legacyauth"; "disco"; "private"; "vcard_legacy"; "version"; "uptime"; "time"; "ping";
	"register"; "bosh"; "http"; "posix";
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "talkwave.example"

Component "conference.talkwave.example" "muc"
	restrict_room_creation = false

Component "validate.talkwave.example" "quabedor_validate"
