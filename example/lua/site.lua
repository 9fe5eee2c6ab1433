-- Example site module: builds, from the page URL alone, the JSON that ParsedResultInfo reads.
local function stream(id, bittype, bitrate)
  local segs = {}
  for i = 0, 1 do
    segs[#segs + 1] = string.format('{"index": %d, "duration": 30, "size": %d, "url": "http://cdn.example/%s/%s/%d.mp4"}',
      i, bitrate * 4, id, bittype, i)
  end
  return string.format('{"bittype": "%s", "bitrate": %d, "duration": 60, "dulnum": 2, "dullist": [%s]}',
    bittype, bitrate, table.concat(segs, ", "))
end

function site_parse(url, agent)
  local page, wanted = url:match("^(.-)#targetBittype=(.*)$")
  page = page or url
  local id = page:match("id=(%w+)") or "0"
  local streams = {}
  for _, t in ipairs({ { "SD", 400 }, { "HD", 1200 } }) do
    if wanted == nil or wanted == t[1] then
      streams[#streams + 1] = stream(id, t[1], t[2] + #id)
    end
  end
  return string.format('[{"page": "%s", "curext": "mp4", "duration": 60, "HEAD": {"User-Agent": "%s"}, '
    .. '"points": [{"type": "intro", "time": %d, "info": "opening"}], "urllist": [%s]}]',
    page, agent, #id * 5, table.concat(streams, ", "))
end
