-- Prosody configuration for the messaging tests: one server on 127.0.0.1:5222 holding the XMPP
-- domains the Garvidor library uses. start.sh replaces @DIR@ with its runtime directory.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
modules_disabled = { "s2s" }
authentication = "internal_hashed"
-- accounts are created in-band by the test parties (XEP-0077), over TLS
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 0

modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "smacks"; "ping"; "register"; "posix";
}
ssl = { certificate = "@DIR@/server.crt"; key = "@DIR@/server.key" }

-- the user's domain push<idApp>-<idCustomer> for the ids the API stand-in answers (1, 2)
VirtualHost "push1-2.xmpp.messaging.example"
-- receives the app's messages (incoming@…/Server)
VirtualHost "xmpp.messaging.example"
-- sends the pushes (backend@…)
VirtualHost "xmpp.vendor.example"
