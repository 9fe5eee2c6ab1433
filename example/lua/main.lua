-- Example entrance: main parses a page through the site module, getFinalResult hands its JSON on.
local result = ""
local version, device = "", ""

function g_setVersion(v) version = v end

function g_setDevice(d) device = d end

function main(url)
  result = site_parse(url, "videoParser/" .. version .. " (" .. device .. ")")
end

function getFinalResult() return result end

function get_params_for_sohu(url)
  return "vid=" .. (url:match("id=(%w+)") or "") .. "&device=" .. device
end
