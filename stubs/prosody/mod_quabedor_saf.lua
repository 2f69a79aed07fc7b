-- Stand-in for the service's file store (Component "saf.<domain>"): photos, voice messages and other files sent by users,
-- kept in each user's online gallery.
--   Upload: <si xmlns='http://jabber.org/protocol/si' id=SID> with <addresses> (the recipients) and
--     <file xmlns='…/si/profile/file-transfer' name size>[<desc/>][x:data tags=voicemessage, duration]</file>, then an
--     in-band byte stream (XEP-0047) open / data (base64, in sequence) / close with that SID. On close the file goes to the
--     sender's gallery and to each recipient's gallery (each copy noting the sender's JID), and each recipient gets
--     <message from=sender><file xmlns='…/file-transfer' name size><desc/><x>tags, duration, timestamp</x></file></message>.
--   Gallery (xmlns 'quabedor:filestore'): get <list><type name='all|voicemessage|image|audio|video'/></list> → the files;
--     get <get name/> → <get url/>, a download link served over HTTP by this server (/files/…);
--     set <delete name/>; set <forward name><to>jid</to>…</forward> (copies to the contacts' galleries, notifies them);
--     get <getfile name/> → result, then the file is pushed to the asking resource: si set, ibb open, data…, close (each acked).
-- Galleries: store "quabedor_saf" of this host, keyed by user name: { files = { {name, blob, size, desc, sender, kind,
-- duration, timestamp}, … } } (newest first); the bytes are in <data path>/quabedor_saf/<blob>.
local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";
local base64 = require "util.encodings".base64;
local usermanager = require "core.usermanager";
local lfs = require "lfs";

local xmlns_si = "http://jabber.org/protocol/si";
local xmlns_ft = "http://jabber.org/protocol/si/profile/file-transfer";
local xmlns_ibb = "http://jabber.org/protocol/ibb";
local xmlns_address = "http://jabber.org/protocol/address";
local xmlns_fs = "quabedor:filestore";
local xmlns_data = "jabber:x:data";
local block_size = 4096;

local store = module:open_store("quabedor_saf");
local blob_dir = prosody.paths.data .. "/quabedor_saf";
lfs.mkdir(blob_dir);

local mime_types = { amr = "audio/amr", png = "image/png", jpg = "image/jpeg", jpeg = "image/jpeg", gif = "image/gif",
	bmp = "image/bmp", mp3 = "audio/mpeg", wav = "audio/x-wav", mid = "audio/midi", aac = "audio/aac",
	["3gp"] = "video/3gpp", mp4 = "video/mp4" };

local function mime_type(name)
	return mime_types[(name:match("%.([^.]+)$") or ""):lower()] or "application/octet-stream";
end

-- The gallery kind of a file: voice messages are tagged so by the sender, the rest go by their type.
local function kind_of(name, tags)
	if tags == "voicemessage" then return "voicemessage"; end
	return mime_type(name):match("^(%a+)/") or "file";
end

local function local_user(address)
	local node, host = jid.split(address);
	if node and prosody.hosts[host] and prosody.hosts[host].type == "local" and usermanager.user_exists(node, host) then
		return node, host;
	end
end

local function blob_path(blob) return blob_dir .. "/" .. blob; end

local function write_blob(data)
	local blob = id.long();
	local f = assert(io.open(blob_path(blob), "wb"));
	f:write(data);
	f:close();
	return blob;
end

local function read_blob(blob)
	local f = io.open(blob_path(blob), "rb");
	if not f then return nil; end
	local data = f:read("*a");
	f:close();
	return data;
end

local function gallery(username)
	local g = store:get(username) or {};
	g.files = g.files or {};
	return g;
end

local function find(g, name)
	for i, file in ipairs(g.files) do
		if file.name == name then return file, i; end
	end
end

-- A name not yet used in the gallery: "photo.png", then "photo-2.png", …
local function free_name(g, name)
	local base, ext = name:match("^(.-)(%.[^.]*)$");
	if not base then base, ext = name, ""; end
	local candidate, n = name, 1;
	while find(g, candidate) do
		n = n + 1;
		candidate = base .. "-" .. n .. ext;
	end
	return candidate;
end

local function now_stamp() return os.date("!%Y-%m-%dT%H:%M:%S.000Z"); end

-- Puts a copy of the file into a user's gallery and returns the entry.
local function add_to_gallery(username, file, data, sender)
	local g = gallery(username);
	local entry = { name = free_name(g, file.name), blob = write_blob(data), size = #data, desc = file.desc,
		sender = sender, kind = file.kind, duration = file.duration, timestamp = now_stamp() };
	table.insert(g.files, 1, entry);
	store:set(username, g);
	return entry;
end

local function file_element(entry, with_sender)
	local file = st.stanza("file", { xmlns = xmlns_ft, name = entry.name, size = tostring(entry.size) });
	if entry.desc and entry.desc ~= "" then file:text_tag("desc", entry.desc); end
	if with_sender and entry.sender then file:text_tag("sender", entry.sender); end
	file:tag("x", { xmlns = xmlns_data, type = "result" });
	file:tag("field", { var = "tags" }):text_tag("value", entry.kind):up();
	if entry.duration then file:tag("field", { var = "duration" }):text_tag("value", entry.duration):up(); end
	file:tag("field", { var = "timestamp" }):text_tag("value", entry.timestamp):up();
	return file:up();
end

-- Tells the recipient that a file arrived in their gallery (from the sender, so it shows under the contact).
local function notify(recipient, entry)
	module:send(st.message({ from = entry.sender, to = recipient, id = id.medium() }):add_child(file_element(entry)));
end

local function fs_error(stanza, condition, text)
	return st.error_reply(stanza, "cancel", condition, text);
end

local function requester(event)
	local username = local_user(event.stanza.attr.from);
	if not username then
		event.origin.send(fs_error(event.stanza, "forbidden"));
	end
	return username;
end

-- Uploads --------------------------------------------------------------------------------------------------------------

local uploads = {}; -- [full jid .. " " .. sid] = { file = {…}, recipients = {…}, chunks = {…}, received, seq }

local function x_fields(x)
	local fields = {};
	if x then
		for field in x:childtags("field") do
			fields[field.attr.var or ""] = field:get_child_text("value");
		end
	end
	return fields;
end

module:hook("iq-set/host/" .. xmlns_si .. ":si", function (event)
	local stanza = event.stanza;
	local username = requester(event);
	if not username then return true; end
	local si = stanza.tags[1];
	local file = si:get_child("file", xmlns_ft);
	local size = file and tonumber(file.attr.size);
	if not (si.attr.id and file and file.attr.name and file.attr.name ~= "" and size) then
		event.origin.send(fs_error(stanza, "bad-request", "Fichier non valable."));
		return true;
	end
	local fields = x_fields(file:get_child("x", xmlns_data));
	local recipients = {};
	local addresses = si:get_child("addresses", xmlns_address);
	for address in (addresses and addresses:childtags("address") or function () end) do
		if address.attr.jid and local_user(address.attr.jid) then
			table.insert(recipients, jid.bare(address.attr.jid));
		else
			module:log("warn", "%s sends a file to %s, who is not a user here: left out", username, tostring(address.attr.jid));
		end
	end
	uploads[stanza.attr.from .. " " .. si.attr.id] = {
		file = { name = file.attr.name, size = size, desc = file:get_child_text("desc"),
			kind = kind_of(file.attr.name, fields.tags), duration = fields.tags == "voicemessage" and fields.duration or nil },
		recipients = recipients, chunks = {}, received = 0, seq = 0 };
	event.origin.send(st.reply(stanza):tag("si", { xmlns = xmlns_si })
		:tag("feature", { xmlns = "http://jabber.org/protocol/feature-neg" })
		:tag("x", { xmlns = xmlns_data, type = "submit" })
		:tag("field", { var = "stream-method" }):text_tag("value", xmlns_ibb));
	return true;
end);

local function upload_for(event, element)
	local upload = uploads[event.stanza.attr.from .. " " .. tostring(element.attr.sid)];
	if not upload then
		event.origin.send(fs_error(event.stanza, "item-not-found", "Transfert inconnu."));
	end
	return upload;
end

module:hook("iq-set/host/" .. xmlns_ibb .. ":open", function (event)
	local open = event.stanza.tags[1];
	if upload_for(event, open) then
		event.origin.send(st.reply(event.stanza));
	end
	return true;
end);

module:hook("iq-set/host/" .. xmlns_ibb .. ":data", function (event)
	local stanza, data = event.stanza, event.stanza.tags[1];
	local upload = upload_for(event, data);
	if not upload then return true; end
	local bytes = base64.decode((data:get_text():gsub("%s", "")));
	if tonumber(data.attr.seq) ~= upload.seq % 65536 or not bytes or upload.received + #bytes > upload.file.size then
		uploads[stanza.attr.from .. " " .. data.attr.sid] = nil;
		event.origin.send(fs_error(stanza, "unexpected-request", "Le transfert du fichier a échoué."));
		return true;
	end
	upload.seq = upload.seq + 1;
	upload.received = upload.received + #bytes;
	table.insert(upload.chunks, bytes);
	event.origin.send(st.reply(stanza));
	return true;
end);

module:hook("iq-set/host/" .. xmlns_ibb .. ":close", function (event)
	local stanza, close = event.stanza, event.stanza.tags[1];
	local upload = upload_for(event, close);
	if not upload then return true; end
	uploads[stanza.attr.from .. " " .. close.attr.sid] = nil;
	if upload.received ~= upload.file.size then
		event.origin.send(fs_error(stanza, "not-acceptable", "Le fichier n’est pas arrivé en entier."));
		return true;
	end
	local data = table.concat(upload.chunks);
	local username = jid.node(stanza.attr.from);
	local sender = jid.bare(stanza.attr.from);
	local own = add_to_gallery(username, upload.file, data, sender);
	for _, recipient in ipairs(upload.recipients) do
		notify(recipient, add_to_gallery(jid.node(recipient), upload.file, data, sender));
	end
	module:log("info", "%s stored %s (%d bytes, %s) for %d recipient(s)", sender, own.name, #data, own.kind, #upload.recipients);
	event.origin.send(st.reply(stanza));
	return true;
end);

-- Gallery ---------------------------------------------------------------------------------------------------------------

module:hook("iq-get/host/" .. xmlns_fs .. ":list", function (event)
	local username = requester(event);
	if not username then return true; end
	local type_tag = event.stanza.tags[1]:get_child("type");
	local wanted = type_tag and type_tag.attr.name or "all";
	local reply = st.reply(event.stanza):tag("list", { xmlns = xmlns_fs });
	for _, entry in ipairs(gallery(username).files) do
		if wanted == "all" or wanted == entry.kind then
			reply:add_child(file_element(entry, true));
		end
	end
	event.origin.send(reply);
	return true;
end);

local function named_file(event)
	local username = requester(event);
	if not username then return; end
	local g = gallery(username);
	local entry, index = find(g, event.stanza.tags[1].attr.name);
	if not entry then
		event.origin.send(fs_error(event.stanza, "item-not-found", "Ce fichier n’est pas dans votre galerie en ligne."));
		return;
	end
	return username, g, entry, index;
end

-- The requested file with its bytes; without them the request is answered with the error here.
local function named_file_data(event)
	local username, _, entry = named_file(event);
	if not entry then return; end
	local data = read_blob(entry.blob);
	if not data then
		event.origin.send(fs_error(event.stanza, "item-not-found", "Ce fichier n’est plus disponible."));
		return;
	end
	return username, entry, data;
end

module:depends("http");
-- plain HTTP on the server's HTTP port (the phone's browser opens it)
local files_url = "http://" .. module.host .. ":" .. (module:get_option_array("http_ports", { 5280 })[1]) .. "/files";

module:hook("iq-get/host/" .. xmlns_fs .. ":get", function (event)
	local _, _, entry = named_file(event);
	if entry then
		event.origin.send(st.reply(event.stanza):tag("get", { xmlns = xmlns_fs, name = entry.name,
			url = files_url .. "/" .. entry.blob .. "/" .. entry.name }));
	end
	return true;
end);

module:hook("iq-set/host/" .. xmlns_fs .. ":delete", function (event)
	local username, g, entry, index = named_file(event);
	if entry then
		table.remove(g.files, index);
		store:set(username, g);
		os.remove(blob_path(entry.blob));
		module:log("info", "%s deleted %s", username, entry.name);
		event.origin.send(st.reply(event.stanza));
	end
	return true;
end);

module:hook("iq-set/host/" .. xmlns_fs .. ":forward", function (event)
	local username, entry, data = named_file_data(event);
	if not data then return true; end
	local sender = jid.bare(event.stanza.attr.from);
	for to in event.stanza.tags[1]:childtags("to") do
		local recipient = to:get_text();
		if local_user(recipient) then
			notify(jid.bare(recipient), add_to_gallery(jid.node(recipient), entry, data, sender));
			module:log("info", "%s forwarded %s to %s", username, entry.name, recipient);
		else
			module:log("warn", "%s forwards %s to %s, who is not a user here: left out", username, entry.name, recipient);
		end
	end
	event.origin.send(st.reply(event.stanza));
	return true;
end);

-- getfile: the file is pushed to the asking resource as an in-band byte stream, one acknowledged stanza at a time.
module:hook("iq-get/host/" .. xmlns_fs .. ":getfile", function (event)
	local username, entry, data = named_file_data(event);
	if not data then return true; end
	event.origin.send(st.reply(event.stanza));
	local to, sid = event.stanza.attr.from, id.short();
	local function iq(child)
		return st.iq({ type = "set", from = module.host, to = to, id = "saf-" .. sid .. "-" .. id.tiny() }):add_child(child);
	end
	local si = st.stanza("si", { xmlns = xmlns_si, id = sid, profile = xmlns_ft, ["mime-type"] = mime_type(entry.name) })
		:add_child(st.stanza("file", { xmlns = xmlns_ft, name = entry.name, size = tostring(#data) }))
		:tag("feature", { xmlns = "http://jabber.org/protocol/feature-neg" })
		:tag("x", { xmlns = xmlns_data, type = "form" })
		:tag("field", { var = "stream-method", type = "list-single" })
		:tag("option"):text_tag("value", xmlns_ibb):up():up():up():up();
	local seq = 0;
	local function send_data()
		local offset = seq * block_size;
		if offset >= #data then
			return module:send_iq(iq(st.stanza("close", { xmlns = xmlns_ibb, sid = sid })));
		end
		local chunk = base64.encode(data:sub(offset + 1, offset + block_size));
		local packet = iq(st.stanza("data", { xmlns = xmlns_ibb, sid = sid, seq = tostring(seq % 65536) }):text(chunk));
		seq = seq + 1;
		return module:send_iq(packet):next(send_data);
	end
	module:send_iq(iq(si)):next(function ()
		return module:send_iq(iq(st.stanza("open", { xmlns = xmlns_ibb, sid = sid, ["block-size"] = tostring(block_size) })));
	end):next(send_data):next(function ()
		module:log("info", "%s downloaded %s (%d bytes)", username, entry.name, #data);
	end, function (err)
		module:log("info", "Sending %s to %s stopped: %s", entry.name, to, tostring(err and err.text or err and err.condition or err));
	end);
	return true;
end);

-- Download links --------------------------------------------------------------------------------------------------------

module:provides("http", {
	name = "files";
	default_path = "/files";
	route = {
		["GET /*"] = function (event, path)
			local blob, name = path:match("^([%w_-]+)/(.+)$");
			local data = blob and read_blob(blob);
			if not data then return 404; end
			event.response.headers.content_type = mime_type(name);
			return data;
		end;
	};
});
