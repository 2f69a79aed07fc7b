-- Stand-in for the service's call set-up (Component "rp.<domain>"). The phone network that carried the calls is
-- not rebuilt: a call ends with the caller being told the number to dial, which the program hands to the phone.
--   get <rp xmlns='http://quabedor.com/protocol/rp'><maxConferenceParticipants/></rp>: the most people in a group call
--     (option quabedor_max_conference, default 5).
--   set <rp><initiator type='quabedor'>caller</initiator><recipient type='...'>callee JID</recipient>...</rp> (one or
--     more callees): each callee (an online session) gets <iq type='set' from='rp.<domain>'> with the same <rp>, and
--     answers <iq type='result'><rp response='accept|reject|cancel'>. The first accept answers the caller
--     <rp response='accept' phone='the callee's registered number'> with the initiator and recipient; if every
--     callee refuses, <rp response='reject'>. A callee with no registered number or no session: modify/jid-malformed.
--     A recipient of type 'tel' is a number to dial as it is.
--   result <rp response='cancel'> from the caller: each callee of his call gets <iq type='result'><rp response='cancel'>
--     (the program files a missed call).
local st = require "util.stanza";
local jid_split, jid_bare, jid_resource = require "util.jid".split, require "util.jid".bare, require "util.jid".resource;
local new_id = require "util.id".short;
local storagemanager = require "core.storagemanager";

local xmlns_rp = "http://quabedor.com/protocol/rp";
local domain = module.host:match("^[^.]+%.(.+)$");
local phones; -- opened at first use: the validate host may start after this one
local max_conference = module:get_option_number("quabedor_max_conference", 5);

local calls = {}; -- caller full JID -> call { origin, request, legs = {}, pending, answered }
local legs = {};  -- id of the request sent to a callee -> leg { call, jid, type, number }

local function session_of(jid)
	local user = prosody.bare_sessions[jid_bare(jid)];
	if not user then return nil; end
	local resource = jid_resource(jid);
	if resource and user.sessions[resource] then return jid; end
	for _, session in pairs(user.sessions) do
		if session.presence then return session.full_jid; end
	end
end

local function rp(response, phone, caller, leg)
	local node = st.stanza("rp", { xmlns = xmlns_rp, response = response, phone = phone });
	node:tag("initiator", { type = "quabedor" }):text(caller):up();
	if leg then node:tag("recipient", { type = leg.type }):text(leg.jid):up(); end
	return node;
end

local function answer(call, response, leg)
	if call.answered then return; end
	call.answered = true;
	call.origin.send(st.reply(call.request):add_child(rp(response, response == "accept" and leg and leg.number or nil, call.caller, leg)));
	module:log("info", "call from %s: %s %s", call.caller, response, leg and leg.number or "");
end

local function place(origin, stanza, query)
	phones = phones or storagemanager.open("validate." .. domain, "quabedor_validate");
	local caller = stanza.attr.from;
	local call = { origin = origin, request = stanza, caller = caller, legs = {}, pending = 0 };
	local tel;
	for recipient in query:childtags("recipient") do
		local target, kind = recipient:get_text(), recipient.attr.type or "quabedor";
		if kind == "tel" then
			tel = tel or { jid = target, type = kind, number = target };
		else
			local username = jid_split(target);
			local phone = username and phones:get(username);
			local full = session_of(target);
			if not (phone and phone.number and phone.number ~= "" and full) then
				if #query.tags <= 2 then
					return origin.send(st.error_reply(stanza, "modify", "jid-malformed"));
				end
			else
				local leg = { call = call, id = new_id(), jid = full, type = kind, number = phone.number };
				call.legs[#call.legs + 1] = leg;
				call.pending = call.pending + 1;
			end
		end
	end
	if call.pending == 0 and not tel then
		return origin.send(st.error_reply(stanza, "modify", "jid-malformed"));
	end
	calls[caller] = call;
	for _, leg in ipairs(call.legs) do
		legs[leg.id] = leg;
		module:send(st.iq({ type = "set", from = module.host, to = leg.jid, id = leg.id })
			:add_child(rp(nil, nil, caller, leg)));
	end
	if tel then answer(call, "accept", tel); end
end

local function callee_answer(leg, response)
	legs[leg.id] = nil;
	local call = leg.call;
	call.pending = call.pending - 1;
	if response == "accept" then
		answer(call, "accept", leg);
	elseif call.pending == 0 then
		answer(call, "reject", leg);
	end
end

local function cancel(caller)
	local call = calls[caller];
	if not call then return; end
	calls[caller] = nil;
	for _, leg in ipairs(call.legs) do
		legs[leg.id] = nil;
		module:send(st.iq({ type = "result", from = module.host, to = leg.jid, id = leg.id })
			:add_child(rp("cancel", nil, caller, leg)));
	end
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local leg = legs[stanza.attr.id];
	if leg and (stanza.attr.type == "result" or stanza.attr.type == "error") and stanza.attr.from == leg.jid then
		callee_answer(leg, stanza.attr.type == "result" and query and query.attr.response or "reject");
		return true;
	end
	if not query or query.name ~= "rp" or query.attr.xmlns ~= xmlns_rp then
		return;
	end
	if stanza.attr.type == "get" then
		origin.send(st.reply(stanza):tag("rp", { xmlns = xmlns_rp })
			:text_tag("maxConferenceParticipants", tostring(max_conference)));
	elseif stanza.attr.type == "set" then
		place(origin, stanza, query);
	elseif stanza.attr.type == "result" and query.attr.response == "cancel" then
		cancel(stanza.attr.from);
	end
	return true;
end);
