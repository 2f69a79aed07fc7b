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
-- HTTPS only for the web stand-in www.talkora.example (certificate made by start.sh)
https_ports = { 443 }
https_interfaces = { ENV_QUABEDOR_SERVER_IP }
https_ssl = { certificate = ENV_QUABEDOR_PROSODY_DATA .. "/talkora.crt"; key = ENV_QUABEDOR_PROSODY_DATA .. "/talkora.key" }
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
	"quabedor_frontend"; "quabedor_rosterhash"; "quabedor_account"; "quabedor_profile"; "quabedor_rosterbatch"; "quabedor_multicast";
	"roster"; "saslauth"; "legacyauth"; "disco"; "private"; "vcard"; "version"; "uptime"; "time"; "ping";
	"register"; "bosh"; "http"; "posix"; "offline";
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "talkwave.example"

Component "conference.talkwave.example" "muc"
	restrict_room_creation = false
	modules_enabled = { "quabedor_rooms" }
	muc_room_default_public_jids = true -- occupants' real JIDs shown (invitations name the inviter), as the service did

Component "validate.talkwave.example" "quabedor_validate"

Component "search.talkwave.example" "quabedor_search"

Component "uprofile.talkwave.example" "quabedor_profile"

Component "saf.talkwave.example" "quabedor_saf"

Component "buzz.talkwave.example" "quabedor_buzz"
Component "rp.talkwave.example" "quabedor_rp"
	quabedor_max_conference = 5
Component "iplocation.talkwave.example" "quabedor_iplocation"
Component "invite.talkwave.example" "quabedor_invite"
Component "phonebook.talkwave.example" "quabedor_phonebook"
Component "update.talkwave.example" "quabedor_update"
Component "ncc.talkwave.example" "quabedor_ncc"
-- the gateways to the other IM networks (Paramètres > Communautés)
Component "aim.talkwave.example" "quabedor_gateway"
Component "gtalk.talkwave.example" "quabedor_gateway"
Component "hyves.talkwave.example" "quabedor_gateway"
Component "icq.talkwave.example" "quabedor_gateway"
Component "xmpp.talkwave.example" "quabedor_gateway"
Component "live.talkwave.example" "quabedor_gateway"
Component "skype.talkwave.example" "quabedor_gateway"
Component "yahoo.talkwave.example" "quabedor_gateway"
Component "gadugadu.talkwave.example" "quabedor_gateway"
Component "www.talkora.example" "quabedor_smspassword"
