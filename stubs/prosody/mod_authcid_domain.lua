-- Stand-in for the app's XMPP server: the app logs in with SASL PLAIN and an authentication id of
-- node@domain (its username carries the XMPP domain), which prosody would reject as a malformed
-- user name. Before mod_saslauth reads it, this module cuts "@<this host>" off the authentication
-- id, so the node and its password are checked as usual.

local base64 = require "util.encodings".base64;

local suffix = "@" .. module.host;

module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function (event)
	local session, stanza = event.origin, event.stanza;
	if session.type ~= "c2s_unauthed" or stanza.attr.mechanism ~= "PLAIN" or type(stanza[1]) ~= "string" then
		return;
	end
	local message = base64.decode(stanza[1]);
	local authzid, authcid, password = (message or ""):match("^([^%z]*)%z([^%z]+)%z(.*)$");
	if authcid and authcid:lower():sub(-#suffix) == suffix then
		stanza[1] = base64.encode(authzid .. "\0" .. authcid:sub(1, -#suffix - 1) .. "\0" .. password);
	end
end, 10);
