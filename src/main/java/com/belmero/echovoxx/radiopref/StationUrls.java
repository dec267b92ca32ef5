/*
 * Holds a fixed built-in array of station stream addresses and hands out copies of it.
 */
package com.belmero.echovoxx.radiopref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

final class StationUrls {
    /**
     * The order of the array is the order of the list that copyStations returns.
     */
    private static final String[] STATION_URLS = new String[]{
            "http://23.92.61.227:9020/;",
            "http://87.230.101.25:80/top100station.mp3",
            "http://livestreaming2.esradio.fm:8000/stream64.mp3",
            "http://23.92.61.218:8500/;",
            "http://streamingecuador.net:7644/radiola961",
            "http://r.ezbt.me:80/antenne",
            "http://slave3.shoutcast.com:80/AlphaFM101-7",
            "http://jbmedia-edge1.cdnstream.com:80/hot108",
            "http://revolutionradio.ru/live.mp3",
            "http://streaming308.radionomy.com:80/89FMARADIOROCK",
            "http://23.92.61.218:8510/;",
            "http://server227.radiostreamserver.de:80/wunschradio.mp3",
            "http://amber.hydrosila.com:8000/record.mp3",
            "http://hd1.wusf.usf.edu:8000/listen",
            "http://slave3.shoutcast.com:80/Jazzandloungestation",
            "http://104.236.83.61:80/;",
            "http://ice.abradio.cz:80/blanikfm128.mp3",
            "http://live.hunter.fm:83/habblive",
            "http://streaming211.radionomy.com:80/BestClubDance",
            "http://noasrv.caster.fm:10115/live",
            "http://23.92.61.227:9095/;",
            "http://streaming208.radionomy.com:80/French-Kiss",
            "http://icecastgreen.argovia.ch:8080/argovia-rc-96-aac",
            "http://server.101kv.nl:8000/101kv",
            "http://23.92.61.227:80/;",
            "http://23.92.61.218:8000/;",
            "http://87.230.103.107:80/top100station.mp3",
            "http://air.radiorecord.ru:805/rr_128",
            "http://air.radiorecord.ru:8102/sd90_128",
            "http://198.50.250.195:7066/MoveHitsRadioOfficiel",
            "http://streaming312.radionomy.com:80/Jazzandloungestation",
            "http://livestreaming2.esradio.fm:8000/galicia",
            "http://lin2.ash.fast-serv.com:9022/listen",
            "http://revolutionradio.ru/live96.mp3",
            "http://91.121.68.140:80/iloveradio1.mp3",
            "http://kocka.limemedia.cz:8000/blanikfm128.mp3",
            "http://radio2.sikhnet.com:8018/autodj",
            "http://listen.vdfm.ru:8000/dacha",
            "http://www.radioson.ru:8009/KissIrelandFM.RadioSon.ru.mp3",
            "http://streaming307.radionomy.com:80/113FMBigKickin-Country",
            "http://streaming213.radionomy.com:80/Quisqueya",
            "http://streaming213.radionomy.com:80/Jazz4ever",
            "http://stream.radioreklama.bg:80/city64",
            "http://mp3channels.webradio.antenne.de:80/rockantenne",
            "http://streaming211.radionomy.com:80/Elium-Rock",
            "http://93.100.61.75:8000/;",
            "http://stream.dancewave.online:8080/dance.mp3",
            "http://stream.antenne.com:80/antenne-nds/mp3-128/xiph",
            "http://stream.antenne.com:80/antenne-nds/mp3-64/xiph",
            "http://stream01048.westreamradio.com:80/wsm-am-mp3",
            "http://streaming213.radionomy.com:80/TopTonicHits",
            "http://jbmedia-edge1.cdnstream.com:80/1power",
            "http://streaming.espectador.com:80/envivo",
            "http://backup.abidingradio.org:7800/1_autodj",
            "http://stream.radioreklama.bg:80/bgradio128",
            "http://jbmedia-edge1.cdnstream.com:80/officemix",
            "http://streaming307.radionomy.com:80/AtlantisRadioPhilippines",
            "http://rs26.stream24.net:80/stream",
            "http://dance.radiomonster.fm/320.mp3",
            "http://46.105.105.118:8000/albayane.mp3",
            "http://air.radiorecord.ru:8102/rock_320",
            "http://www.radioson.ru:8009/LoungeABC.mp3",
            "http://radio.russkoe.fm:8000/russkoefm_mp3",
            "http://arabella.stream.kapper.net:8000/arabellavie",
            "http://stream002.radio.hu:80/mr1.mp3",
            "http://stream.antenne.com:80/antenne-nds/mp3-192/xiph",
            "http://radio.russkoe.fm:8000/mp3_gold",
            "http://stream.radioreklama.bg:80/radio164",
            "http://webradio.antennevorarlberg.at:80/live",
            "http://81.201.157.218:80/a1stg/livestream2.mp3",
            "http://www.radioson.ru:8009/RockNewYork.RadioSon.ru.mp3",
            "http://streaming312.radionomy.com:80/SorcererRadio-DisneyParkMusic",
            "http://streaming210.radionomy.com:80/WSTN-DBHD1ATLANTA-CHARLOTTE",
            "http://streaming213.radionomy.com:80/101SMOOTHJAZZ",
            "http://metis.guardian.co.tt:8000/aakashvaniradio",
            "http://streaming312.radionomy.com:80/BomboRadyoIloilo",
            "http://server227.radiostreamserver.de:80/wunschradio-top100.mp3",
            "http://metis.guardian.co.tt:8000/sangeet106",
            "http://schizoid.in:8000/schizoid",
            "http://91.121.68.140:80/iloveradio9.mp3",
            "http://mp3channels.webradio.antenne.de:80/oldies-but-goldies",
            "http://91.121.68.140:80/iloveradio2.mp3",
            "http://air.radiorecord.ru:805/vip_320",
            "http://media.carib.pro:80/radio100",
            "http://rs25.stream24.net:80/stream",
            "http://www.radioson.ru:8009/SlowRomantic.RadioSon.ru.mp3",
            "http://streaming213.radionomy.com:80/CHILL-ONE",
            "http://streams.radio90.pl:8000/radio90_96kbps_stereo.mp3",
            "http://streaming307.radionomy.com:80/113FMRetro",
            "http://streaming307.radionomy.com:80/StarFMManila",
            "http://olympia01.olympia-radio.nl:80/olympia",
            "http://streaming308.radionomy.com:80/113FMTheEagle",
            "http://netradio.skala.fm:80/kolding",
            "http://94.23.222.12:8021/live",
            "http://stream.radioreklama.bg:80/radio1rock64",
            "http://46.165.203.194:80/main_high.mp3",
            "http://streaming307.radionomy.com:80/GhanaWavesRadio",
            "http://jbmedia-edge1.cdnstream.com:80/hitlist",
            "http://streaming307.radionomy.com:80/113FMAwesome80-s",
            "http://stream.radioreklama.bg:80/veronika64",
            "http://kocka.limemedia.cz:8000/blanikcz128.mp3",
            "http://217.146.71.24:80/elmar.mp3",
            "http://streaming307.radionomy.com:80/smoothjazzflorida",
            "http://radio2.sikhnet.com:8022/live",
            "http://streaming213.radionomy.com:80/POPHITSSTATION",
            "http://hd2.wusf.usf.edu:8064/listen",
            "http://server227.radiostreamserver.de:80/wunschradio-schlager.mp3",
            "http://liferadio.stream.kapper.net:8000/liferadio",
    };

    /**
     * Arrays.asList is backed by the array, and the unmodifiable view blocks writes to it. Copying
     * into a new ArrayList gives the caller a list it can change freely while STATION_URLS stays
     * as it is; each call returns a new list of the same length.
     */
    static ArrayList<String> copyStations() {
        return new ArrayList<String>(Collections.unmodifiableList(Arrays.asList(STATION_URLS)));
    }
}
