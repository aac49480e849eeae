/*
 * Builds the routing section of a proxy core's configuration as a fresh JSON object: a domain
 * strategy plus an ordered array of field rules, each of which sends matching traffic to the
 * outbound tagged block, direct or proxy. The single method nests org.json builders inside apply
 * blocks, so each put appends to the enclosing array or object, and the order of the put calls is
 * the order of the rules in the output. Rules are tried from top to bottom and the first match
 * decides the outbound. So blocking rules come first, then direct exceptions, then proxied
 * services and address ranges, then a blocking rule for one protocol, then a catch-all that
 * proxies the remaining TCP and UDP. The three tags must equal outbound names defined in whatever
 * configuration the caller places this object into.
 */
package com.fenlezo.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state; the rule set lives entirely in the code of getRules, so changing routing means
 * editing the put calls below.
 */
object RoutingConfig {

    /**
     * Takes no input and reads nothing external, so every call returns the same content, but as a
     * new JSONObject each time; a caller can modify the result without affecting later calls.
     */
    fun getRules(): JSONObject {
        // apply runs the block with the new object as receiver and then returns that object, so
        // the filled JSONObject is the method's result with no separate return step.
        return JSONObject().apply {
            put("domainStrategy", "IPIfNonMatch")
            // Each put inside this apply appends one rule object, so moving a put block changes
            // which rule wins when two rules could match the same connection.
            put("rules", JSONArray().apply {

                // ── БЛОКИРОВКИ ──

                put(JSONObject().apply {
                    // A field rule matches only when all of its conditions hold at once, for
                    // example both network and port in the next rule.
                    put("type", "field")
                    put("outboundTag", "block")
                    // Only UDP to destination ports 135, 137, 138 or 139 is dropped; TCP to those
                    // same ports falls through to the later rules and ends up at the catch-all.
                    put("network", "udp")
                    put("port", "135,137,138,139")
                })

                put(JSONObject().apply {
                    put("type", "field")
                    put("outboundTag", "block")
                    put("domain", JSONArray().apply {
                        put("google-analytics")
                        put("analytics.yandex")
                        put("appcenter.ms")
                        put("app-measurement.com")
                        put("firebase.io")
                        put("crashlytics.com")
                    })
                })

                // ── DIRECT (мимо VPN) ──

                put(JSONObject().apply {
                    // Placed ahead of every proxy rule, so a host that matches both this list and
                    // a later proxy list goes direct.
                    put("type", "field")
                    put("outboundTag", "direct")
                    // A domain: entry matches the named domain and all of its subdomains; an entry
                    // domain:example.ru would match example.ru and a.example.ru but not
                    // badexample.ru. A host that matches any entry in this array takes this rule,
                    // so the order of entries inside the array has no effect.
                    put("domain", JSONArray().apply {
                        // Steam
                        put("domain:store.steampowered.com")
                        // РЖД
                        put("domain:rzd.ru")
                        // Яндекс — полностью
                        put("domain:yandex.ru")
                        put("domain:ya.ru")
                        put("domain:dzen.ru")
                        put("domain:auto.ru")
                        put("domain:avito.ru")
                        put("domain:yandex.com")
                        put("domain:yandex.kz")
                        put("domain:yandex.by")
                        put("domain:yandex.net")
                        put("domain:yastatic.net")
                        put("domain:market.yandex.ru")
                        put("domain:eda.yandex.ru")
                        // СМИ
                        put("domain:lenta.ru")
                        put("domain:rambler.ru")
                        put("domain:gazeta.ru")
                        put("domain:kommersant.ru")
                        put("domain:fontanka.ru")
                        put("domain:tass.ru")
                        put("domain:ria.ru")
                        put("domain:rt.com")
                        put("domain:rbc.ru")
                        put("domain:kp.ru")
                        put("domain:iz.ru")
                        put("domain:rg.ru")
                        put("domain:aif.ru")
                        put("domain:mk.ru")
                        put("domain:life.ru")
                        // ТВ
                        put("domain:channelone.ru")
                        put("domain:ntv.ru")
                        put("domain:tnt-online.ru")
                        put("domain:ctc.ru")
                        put("domain:ren.tv")
                        put("domain:5-tv.ru")
                        put("domain:kinopoisk.ru")
                        put("domain:ivi.ru")
                        put("domain:okko.tv")
                        put("domain:more.tv")
                        put("domain:wink.ru")
                        put("domain:start.ru")
                        put("domain:megogo.net")
                        // Игры
                        put("domain:wargaming.net")
                        put("domain:gaijin.net")
                        put("domain:my.games")
                        put("domain:4game.ru")
                        // Банки
                        put("domain:vtb.ru")
                        put("domain:gazprombank.ru")
                        put("domain:alfabank.ru")
                        put("domain:raiffeisen.ru")
                        put("domain:open.ru")
                        put("domain:rosbank.ru")
                        put("domain:psbank.ru")
                        put("domain:mkb.ru")
                        put("domain:homecredit.ru")
                        put("domain:sovcombank.ru")
                        put("domain:otpbank.ru")
                        put("domain:rshb.ru")
                        // Маркетплейсы и сервисы
                        put("domain:sbermegamarket.ru")
                        put("domain:lamoda.ru")
                        put("domain:citilink.ru")
                        put("domain:dns-shop.ru")
                        put("domain:mvideo.ru")
                        put("domain:eldorado.ru")
                        put("domain:holodilnik.ru")
                        put("domain:petrovich.ru")
                        put("domain:okey.ru")
                        put("domain:perekrestok.ru")
                        put("domain:pyaterochka.ru")
                        put("domain:magnit.ru")
                        put("domain:vkusvill.ru")
                        put("domain:samokat.ru")
                        put("domain:sbermarket.ru")
                        put("domain:city-mobil.ru")
                        put("domain:maxim.taxi")
                        put("domain:inDriver.ru")
                        put("domain:rutaxi.ru")
                        // Госуслуги и сервисы
                        put("domain:nalog.ru")
                        put("domain:pfrf.ru")
                        put("domain:rosreestr.ru")
                        put("domain:government.ru")
                        put("domain:kremlin.ru")
                        put("domain:duma.gov.ru")
                        // Образование
                        put("domain:hse.ru")
                        put("domain:msu.ru")
                        put("domain:spbu.ru")
                        put("domain:mipt.ru")
                        put("domain:bmstu.ru")
                        put("domain:postupi.online")
                        // IT и хостинг
                        put("domain:reg.ru")
                        put("domain:nic.ru")
                        put("domain:beget.ru")
                        put("domain:timeweb.ru")
                        put("domain:selectel.ru")
                        put("domain:sbercloud.ru")
                        put("domain:cloud.ru")
                        put("domain:habr.com")
                        put("domain:habrahabr.ru")
                        // Трекеры и торренты
                        put("domain:rutracker.org")
                        put("domain:rutracker.net")
                        put("domain:kinozal.tv")
                        put("domain:nnmclub.to")
                        put("domain:rutor.info")
                        // Карты и навигация
                        put("domain:2gis.ru")
                        // Авто
                        put("domain:drom.ru")
                        put("domain:drive2.ru")
                        // Недвижимость
                        put("domain:cian.ru")
                        put("domain:domclick.ru")
                        put("domain:irr.ru")
                        put("domain:etagi.com")
                        // Работа
                        put("domain:hh.ru")
                        put("domain:rabota.ru")
                        put("domain:superjob.ru")
                        // Операторы
                        put("domain:mts.ru")
                        put("domain:megafon.ru")
                        put("domain:beeline.ru")
                        put("domain:tele2.ru")
                        put("domain:t2.ru")
                        put("domain:rostelecom.ru")
                        put("domain:rt.ru")
                        put("domain:dom.ru")
                        // Прочее
                        put("domain:delivery-club.ru")
                        put("domain:1c.ru")
                        put("domain:bitrix24.ru")
                        // VK
                        put("domain:vk.com")
                        put("domain:vk.ru")
                        put("domain:vk.me")
                        put("domain:vk.cc")
                        put("domain:vk.team")
                        put("domain:vk.company")
                        put("domain:vk.design")
                        put("domain:vk.link")
                        put("domain:userapi.com")
                        put("domain:vkusercdn.ru")
                        put("domain:vkvideo.ru")
                        put("domain:vk-portal.net")
                        put("domain:vkcloud.ru")
                        put("domain:mvk.com")
                        put("domain:vk-apps.com")
                        put("domain:vk-analytics.ru")
                        put("domain:vklive.app")
                        // Экосистема Mail.ru / Одноклассники
                        put("domain:ok.ru")
                        put("domain:mail.ru")
                        put("domain:youla.ru")
                        // Госуслуги
                        put("domain:gosuslugi.ru")
                        // Сбер и Т-Банк
                        put("domain:sberbank.ru")
                        put("domain:tinkoff.ru")
                        put("domain:tbank.ru")
                        put("domain:tinkoff.group")
                        put("domain:t-bank.ru")
                        put("domain:t-capital.ru")
                        put("domain:sber.ru")
                        put("domain:sberbank-ast.ru")
                        // Ozon
                        put("domain:ozon.ru")
                        put("domain:ozon.kz")
                        put("domain:ozon.by")
                        put("domain:ozon-profi.ru")
                        // Wildberries
                        put("domain:wildberries.ru")
                        put("domain:wb.ru")
                        put("domain:wildberries.kz")
                        put("domain:wildberries.by")
                        // Игровые сервисы
                        put("domain:steamcommunity.com")
                        put("domain:funpay.com")
                        // Платёжки
                        put("domain:qiwi.com")
                        put("domain:yoomoney.ru")
                        put("domain:aliexpress.ru")
                        // Домены в зонах .ru / .su / .рф / .tv и др. напрямую
                        put("regexp:.*\\.ru$")
                        put("regexp:.*\\.su$")
                        put("regexp:.*\\.рф$")
                        put("regexp:.*\\.tv$")
                        // Unlike the patterns above, this form needs at least one label made of
                        // word characters, hyphens or dots before the zone. So a.ru matches, but a
                        // host named just "ru" does not.
                        put("regexp:^([\\w\\-\\.]+\\.)ru$")
                        put("regexp:^([\\w\\-\\.]+\\.)su$")
                        // These match the ASCII xn-- spelling of each zone. The .рф pattern above
                        // only matches a host written in Cyrillic letters, so both forms are
                        // listed to cover either spelling.
                        put("regexp:^([\\w\\-\\.]+\\.)xn--p1ai$")  // .рф
                        put("regexp:^([\\w\\-\\.]+\\.)xn--p1acf$") // .рус
                        put("regexp:^([\\w\\-\\.]+\\.)xn--80asehdb$") // .онлайн
                        put("regexp:^([\\w\\-\\.]+\\.)xn--c1avg$")    // .орг
                        put("regexp:^([\\w\\-\\.]+\\.)xn--80aswg$")   // .сайт
                        put("regexp:^([\\w\\-\\.]+\\.)xn--80adxhks$") // .москва
                        // This is a Latin-letter zone, so it needs no xn-- spelling alongside it.
                        put("regexp:^([\\w\\-\\.]+\\.)moscow$")
                        put("regexp:^([\\w\\-\\.]+\\.)xn--d1acj3b$")  // .дети
                    })
                })

                // ── ЧЕРЕЗ ПРОКСИ ──

                // UDP по портам 50000-50030
                put(JSONObject().apply {
                    // Sends UDP to destination ports 50000 through 50030 inclusive (31 ports) to
                    // the proxy whatever the address. Because it comes after the direct rule, UDP
                    // in that range that already matched a direct domain still goes direct.
                    put("type", "field")
                    put("outboundTag", "proxy")
                    put("network", "udp")
                    put("port", "50000-50030")
                })

                put(JSONObject().apply {
                    put("type", "field")
                    put("outboundTag", "proxy")
                    // Same domain: matching as in the direct list. A host named in both lists is
                    // decided by the earlier direct rule, so adding a .ru or .su host here has no
                    // effect while those zone patterns stay above.
                    put("domain", JSONArray().apply {
                        put("domain:telegram")
                        put("domain:whatsapp")
                        put("domain:beta.vtlog.net")
                        put("domain:vtlog.net")
                        put("domain:api.vtlog.net")
                        put("domain:meta.com")
                        put("domain:netflix.com")
                        // YouTube
                        put("domain:youtube.com")
                        put("domain:youtu.be")
                        put("domain:googlevideo.com")
                        put("domain:ytimg.com")
                        put("domain:ggpht.com")
                        put("domain:yt.be")
                        // Telegram
                        put("domain:telegram.org")
                        put("domain:t.me")
                        put("domain:telegram.me")
                        put("domain:telegra.ph")
                        put("domain:telesco.pe")
                        put("domain:web.telegram.org")
                        put("domain:td.telegram.org")
                        put("domain:telegram.dog")
                        put("domain:tg.dev")
                        put("domain:graph.org")
                        put("domain:tx.me")
                        put("domain:fragment.com")
                        put("domain:comments.app")
                        put("domain:telega.one")
                        // Microsoft
                        put("domain:microsoft.com")
                        // WhatsApp
                        put("domain:whatsapp.com")
                        put("domain:whatsapp.net")
                        put("domain:wa.me")
                        put("domain:whatsapp.me")
                        // Facebook / Instagram
                        put("domain:fbcdn.net")
                        put("domain:facebook.com")
                        put("domain:fb.me")
                        put("domain:messenger.com")
                        put("domain:instagram.com")
                        put("domain:cdninstagram.com")
                        put("domain:ig.me")
                        put("domain:kimi.com")
                        // Google сервисы
                        put("domain:chrome.com")
                        put("domain:chrome.google.com")
                        put("domain:chromewebstore.google.com")
                        put("domain:chrome.googleusercontent.com")
                        put("domain:chromecast.com")
                        put("domain:chromebook.com")
                        put("domain:chromeenterprise.google")
                        put("domain:chromeforwork.com")
                        put("domain:chromeexperiments.com")
                        put("domain:chromestatus.com")
                        put("domain:chromium.org")
                        put("domain:dev.chromium.org")
                        put("domain:cs.chromium.org")
                        put("domain:bugs.chromium.org")
                        put("domain:codereview.chromium.org")
                        put("domain:storage.googleapis.com")
                        put("domain:googleusercontent.com")
                        put("domain:gstatic.com")
                        put("domain:googleapis.com")
                        put("domain:nhacmp3.com")
                        put("domain:nocookie.com")
                        // Netflix
                        put("domain:netflix.net")
                        put("domain:nflxvideo.net")
                        put("domain:nflxext.com")
                        put("domain:nflxso.net")
                        put("domain:nflximg.ne")
                        put("domain:fbsbx.com")
                        // Spotify
                        put("domain:spotify.com")
                        put("domain:scdn.co")
                        put("domain:spotify.sh")
                        put("domain:spotify.design")
                        put("domain:spotify.fm")
                        put("domain:spotify.fi")
                        put("domain:spotify.net")
                        put("domain:spotify.com.br")
                        put("domain:spotify.ch")
                        put("domain:spotify.hu")
                        put("domain:spotify.jp")
                        put("domain:spotify-everywhere.com")
                        put("domain:spotifycdn.com")
                        put("domain:spotifycdn.net")
                        put("domain:spoti.fi")
                    })
                })

                // Наборы IP через прокси
                put(JSONObject().apply {
                    put("type", "field")
                    put("outboundTag", "proxy")
                    put("ip", JSONArray().apply {
                        put("18.192.0.0/15")
                        put("18.194.0.0/15")
                        put("18.196.0.0/15")
                        put("18.198.0.0/15")
                        put("31.13.24.0/21")
                        put("31.13.64.0/18")
                        put("45.64.40.0/22")
                        put("66.220.144.0/20")
                        put("69.63.176.0/20")
                        put("69.171.224.0/19")
                        put("74.123.128.0/21")
                        put("103.4.96.0/22")
                        put("129.134.0.0/17")
                        put("157.240.0.0/17")
                        put("173.252.64.0/18")
                        put("179.60.192.0/22")
                        put("185.60.216.0/22")
                        put("204.15.20.0/22")
                        put("138.128.136.0/21")
                        put("162.158.0.0/15")
                        put("172.64.0.0/13")
                        put("34.0.0.0/15")
                        put("34.2.0.0/16")
                        put("34.3.0.0/23")
                        put("34.3.2.0/24")
                        put("35.192.0.0/12")
                        put("35.208.0.0/12")
                        put("35.224.0.0/12")
                        put("35.240.0.0/13")
                        put("5.200.14.128/25")
                        put("66.22.192.0/18")
                        put("104.16.0.0/12")
                        put("13.200.0.0/13")
                        put("13.208.0.0/12")
                        put("13.224.0.0/12")
                        put("13.24.0.0/13")
                        put("13.32.0.0/12")
                        put("13.48.0.0/13")
                        put("13.56.0.0/14")
                        put("143.204.0.0/16")
                        put("18.128.0.0/9")
                        put("18.32.0.0/11")
                        put("18.64.0.0/10")
                        put("188.114.96.0/22")
                        put("204.11.56.0/23")
                        put("23.227.32.0/19")
                        put("3.128.0.0/9")
                        // Telegram IP
                        put("149.154.167.99")
                        put("149.154.175.50")
                    })
                })

                // ── ТОРРЕНТЫ ──
                put(JSONObject().apply {
                    // Protocol matching depends on the core having detected the protocol of the
                    // connection by sniffing. Since this rule sits after the direct, proxy-domain
                    // and ip rules, BitTorrent traffic that already matched one of those takes
                    // that rule's outbound instead of being blocked.
                    put("type", "field")
                    put("outboundTag", "block")
                    put("protocol", JSONArray().apply {
                        put("bittorrent")
                    })
                })

                // ── ОСТАЛЬНОЕ через прокси ──
                put(JSONObject().apply {
                    // Matches any TCP or UDP connection that nothing above has taken and sends it
                    // to the proxy. Since it matches everything left, any rule appended after it
                    // would never be reached, so new rules must be inserted above this one.
                    put("type", "field")
                    put("outboundTag", "proxy")
                    put("network", "tcp,udp")
                })
            })
        }
    }
}
