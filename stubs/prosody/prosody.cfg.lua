-- Stand-in for the app's XMPP server: the config of Debian's prosody for the tests and the start.
-- standin.Xmpp copies this file into a temporary directory, with that directory, this one
-- (stubs/prosody) and the chosen port in place of the names in @...@, and runs
-- "prosody --config <copy> -F" as the current user; prosodyctl makes the device accounts against
-- the same copy.

run_as_root = true -- the CI runs everything as root; prosody otherwise refuses to start
data_path = "@DIR@/data"
pidfile = "@DIR@/prosody.pid"
log = {
	{ levels = { min = "info" }, to = "file", filename = "@DIR@/prosody.log" };
}

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }

plugin_paths = { "@KEPT@" }
modules_enabled = {
	"authcid_domain"; -- accepts the app's node@domain as the PLAIN user name
	"roster";
	"saslauth";
	"tls";
	"ping";
	"groups";
	"posix";
}
modules_disabled = {
	"s2s"; -- no server-to-server traffic
	"offline"; -- the boss keeps each device's queue and resends it
}
allow_registration = false

-- TLS is required, with the certificate for localhost/127.0.0.1 that standin.Xmpp makes.
c2s_require_encryption = true
certificates = "@DIR@"
ssl = {
	certificate = "@DIR@/localhost.crt";
	key = "@DIR@/localhost.key";
}

-- Passwords are checked with PLAIN over TLS only.
authentication = "internal_hashed"
disable_sasl_mechanisms = { "SCRAM-SHA-1", "SCRAM-SHA-1-PLUS", "DIGEST-MD5" }
allow_unencrypted_plain_auth = false

-- Batches of contacts with base64 photos can be several MB.
c2s_stanza_size_limit = 64 * 1024 * 1024

-- Every account's roster holds the boss (a public group in the file standin.Xmpp writes), so a
-- device's presence reaches the boss, which then resends what the device has not acked.
groups_file = "@DIR@/groups.txt"

VirtualHost "localhost"
