-- Stand-in for the service's country data (Component "iplocation.<domain>"), used when a user registers a phone number:
--   get <countrylist xmlns='http://quabedor.com/protocol/countrylist' continent='AFR|ANT|ASI|EUR|NAM|OCE|SAM'/>:
--     <countrylist><c cc='FR'>France</c>...</countrylist>, the countries of that continent by name;
--   get <correct xmlns='http://quabedor.com/protocol/correct'><n cc='FR'>06 12 34 56 78</n></correct>: the number as
--     dialled in that country, put in international form: <correct><n>+33612345678</n></correct>; an empty <n/> when
--     it cannot be a phone number of that country.
-- Each country: continent, name (French), calling code, national trunk prefix.
local st = require "util.stanza";

local countries = {
	DZ = { "AFR", "Algérie", "213", "0" }, CM = { "AFR", "Cameroun", "237", "" }, CI = { "AFR", "Côte d’Ivoire", "225", "" },
	EG = { "AFR", "Égypte", "20", "0" }, MA = { "AFR", "Maroc", "212", "0" }, SN = { "AFR", "Sénégal", "221", "" },
	TN = { "AFR", "Tunisie", "216", "" }, ZA = { "AFR", "Afrique du Sud", "27", "0" },
	AQ = { "ANT", "Antarctique", "672", "" },
	CN = { "ASI", "Chine", "86", "0" }, IN = { "ASI", "Inde", "91", "0" }, JP = { "ASI", "Japon", "81", "0" },
	LB = { "ASI", "Liban", "961", "0" }, TR = { "ASI", "Turquie", "90", "0" }, VN = { "ASI", "Viêt Nam", "84", "0" },
	DE = { "EUR", "Allemagne", "49", "0" }, BE = { "EUR", "Belgique", "32", "0" }, ES = { "EUR", "Espagne", "34", "" },
	FR = { "EUR", "France", "33", "0" }, IT = { "EUR", "Italie", "39", "" }, LU = { "EUR", "Luxembourg", "352", "" },
	MC = { "EUR", "Monaco", "377", "" }, NL = { "EUR", "Pays-Bas", "31", "0" }, PL = { "EUR", "Pologne", "48", "" },
	PT = { "EUR", "Portugal", "351", "" }, GB = { "EUR", "Royaume-Uni", "44", "0" }, CH = { "EUR", "Suisse", "41", "0" },
	CA = { "NAM", "Canada", "1", "1" }, US = { "NAM", "États-Unis", "1", "1" }, HT = { "NAM", "Haïti", "509", "" },
	MX = { "NAM", "Mexique", "52", "01" }, MQ = { "NAM", "Martinique", "596", "0" },
	AU = { "OCE", "Australie", "61", "0" }, PF = { "OCE", "Polynésie française", "689", "" },
	NC = { "OCE", "Nouvelle-Calédonie", "687", "" }, NZ = { "OCE", "Nouvelle-Zélande", "64", "0" },
	AR = { "SAM", "Argentine", "54", "0" }, BR = { "SAM", "Brésil", "55", "0" }, CL = { "SAM", "Chili", "56", "" },
	CO = { "SAM", "Colombie", "57", "" }, GF = { "SAM", "Guyane", "594", "0" }, PE = { "SAM", "Pérou", "51", "0" },
};

local function country_list(continent)
	local list = {};
	for cc, country in pairs(countries) do
		if country[1] == continent then list[#list + 1] = { cc = cc, name = country[2] }; end
	end
	table.sort(list, function (a, b) return a.name < b.name; end);
	local reply = st.stanza("countrylist", { xmlns = "http://quabedor.com/protocol/countrylist" });
	for _, c in ipairs(list) do reply:text_tag("c", c.name, { cc = c.cc }); end
	return reply;
end

-- "+33 6 12.." or "0033 6.." stays as given; "06 12 34 56 78" in France gives "+33612345678"
local function international(number, cc)
	local country = countries[cc or ""];
	number = (number or ""):gsub("[%s%.%-/()]", "");
	local digits;
	if number:match("^%+%d+$") then
		digits = number:sub(2);
	elseif number:match("^00%d+$") then
		digits = number:sub(3);
	elseif country and number:match("^%d+$") then
		local trunk = country[4];
		if trunk ~= "" and number:sub(1, #trunk) == trunk then number = number:sub(#trunk + 1); end
		digits = country[3] .. number;
	end
	if not digits or #digits < 7 or #digits > 15 then return ""; end
	return "+" .. digits;
end

module:hook("iq/host", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if stanza.attr.type ~= "get" or not query then return; end
	if query.name == "countrylist" and query.attr.xmlns == "http://quabedor.com/protocol/countrylist" then
		origin.send(st.reply(stanza):add_child(country_list(query.attr.continent)));
	elseif query.name == "correct" and query.attr.xmlns == "http://quabedor.com/protocol/correct" then
		local n = query:get_child("n");
		origin.send(st.reply(stanza):tag("correct", { xmlns = "http://quabedor.com/protocol/correct" })
			:text_tag("n", international(n and n:get_text(), n and n.attr.cc)));
	else
		return;
	end
	return true;
end);
