/*
 * Holds a fixed in-memory table of named stars, each with a sky position, a brightness, a color
 * tint and a short description, exposed as one public static array. Every entry is an immutable
 * Star built once when the class initializes. Nothing here loads, sorts or filters the data, so
 * callers index or iterate STARS directly and do any coordinate or color conversion themselves.
 */
package org.telnefen.picolarium;

/**
 * Declared final with a private constructor, so it is neither subclassed nor instantiated and
 * serves only as a holder for the constant table.
 */
public final class StarCatalog {

    /**
     * Value object whose fields are all final primitives or Strings, so an instance cannot change
     * after construction and can be shared freely between readers.
     */
    public static final class Star {
        /**
         * Display label. The table gives each entry a distinct label, but no code here checks
         * uniqueness, so lookups by name must not assume it.
         */
        public final String name;
        /**
         * One-sentence description in plain text; non-ASCII characters such as the umlaut in
         * Boötes are written as Unicode escapes in the source.
         */
        public final String desc;
        /**
         * Multiply by 15 to get degrees. For example, Sirius at 6.7525 h is about 101.29 degrees.
         */
        public final float raHours;   // right ascension in hours [0,24)
        /**
         * Positive values are north of the celestial equator. Polaris, at 89, is the entry nearest
         * the pole.
         */
        public final float decDeg;    // declination in degrees [-90,90]
        /**
         * The scale is inverted, so Sirius at -1.46 appears brighter than Vega at 0.03. Negative
         * values are valid, so code that maps magnitude to size or alpha must not clamp at zero.
         */
        public final float mag;       // apparent magnitude (lower = brighter)
        /**
         * In this table, every entry sets red or blue to 1.0 and scales the other channels below
         * it, so the tint carries hue rather than brightness, which comes from mag.
         */
        public final float r, g, b;   // color tint 0..1

        /**
         * Stores each argument unchanged, with no range check, clamping or null test. The declared
         * ranges on the fields hold only because the table's literals respect them.
         */
        public Star(String name, String desc, float raHours, float decDeg, float mag, float r, float g, float b) {
            this.name = name;
            this.desc = desc;
            this.raHours = raHours;
            this.decDeg = decDeg;
            this.mag = mag;
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    /**
     * Blocks instantiation. All access goes through the static STARS field.
     */
    private StarCatalog() {}

    /**
     * The first group is ordered by ascending magnitude. The second is mostly ordered by right
     * ascension, with Polaris appended at the end. The last group follows neither order. Code
     * needing brightest-first or RA order must sort a copy, since Achernar (0.50) and Rigil
     * Kentaurus (-0.01) outrank several stars in the first group. Later entries use coarser
     * values: declinations are whole degrees and right ascensions fall on 4-minute steps, for
     * example 0.1333 h for Alpheratz. The final modifier fixes only the array reference, so
     * writing to a slot changes the table for every reader.
     */
    public static final Star[] STARS = new Star[] {
            // Bright labeled stars
            new Star("Sirius","The brightest star in the night sky.",6.7525f,-16.7161f,-1.46f,0.85f,0.90f,1.00f),
            new Star("Canopus","A bright giant star in Carina.",6.3992f,-52.6957f,-0.74f,1.0f,0.95f,0.85f),
            new Star("Arcturus","An orange giant in Bo\u00f6tes.",14.2610f,19.1825f,-0.05f,1.0f,0.80f,0.55f),
            new Star("Vega","A bright star in Lyra.",18.6156f,38.7837f,0.03f,0.80f,0.88f,1.00f),
            new Star("Capella","A bright star system in Auriga.",5.2782f,45.9979f,0.08f,1.0f,0.95f,0.70f),
            new Star("Rigel","A blue supergiant in Orion.",5.2423f,-8.2016f,0.12f,0.75f,0.85f,1.00f),
            new Star("Procyon","A bright star in Canis Minor.",7.6550f,5.2250f,0.38f,0.95f,0.95f,1.00f),
            new Star("Betelgeuse","A red supergiant in Orion.",5.9195f,7.4070f,0.42f,1.0f,0.60f,0.45f),
            new Star("Altair","One corner of the Summer Triangle.",19.8464f,8.8683f,0.77f,0.90f,0.93f,1.00f),
            new Star("Aldebaran","An orange giant in Taurus.",4.5987f,16.5093f,0.85f,1.0f,0.78f,0.50f),
            new Star("Spica","A bright star in Virgo.",13.4199f,-11.1614f,0.97f,0.78f,0.86f,1.00f),
            new Star("Antares","A red supergiant in Scorpius.",16.4901f,-26.4319f,1.06f,1.0f,0.55f,0.42f),
            new Star("Fomalhaut","A bright star in Piscis Austrinus.",22.9608f,-29.6222f,1.16f,0.95f,0.95f,1.00f),
            new Star("Deneb","A distant supergiant in Cygnus.",20.6905f,45.2803f,1.25f,0.85f,0.90f,1.00f),
            new Star("Regulus","A bright star in Leo.",10.1395f,11.9672f,1.35f,0.95f,0.95f,1.00f),

            // Other bright/navigation-ish names (approx values)
            new Star("Alpheratz","Bright star in Andromeda.",0.1333f,29.0000f,2.06f,0.92f,0.94f,1.00f),
            new Star("Ankaa","Bright star in Phoenix.",0.4000f,-42.0000f,2.37f,1.0f,0.90f,0.70f),
            new Star("Schedar","Bright star in Cassiopeia.",0.6667f,56.0000f,2.25f,1.0f,0.88f,0.62f),
            new Star("Diphda","Bright star in Cetus.",0.7333f,-18.0000f,2.04f,1.0f,0.85f,0.60f),
            new Star("Achernar","Very bright star in Eridanus.",1.6000f,-57.0000f,0.50f,0.75f,0.85f,1.00f),
            new Star("Hamal","Bright star in Aries.",2.1333f,23.0000f,2.00f,1.0f,0.88f,0.62f),
            new Star("Acamar","Star in Eridanus.",2.9333f,-40.0000f,3.20f,0.92f,0.94f,1.00f),
            new Star("Menkar","Star in Cetus.",3.0000f,4.0000f,2.50f,1.0f,0.85f,0.60f),
            new Star("Mirfak","Bright star in Perseus.",3.4000f,50.0000f,1.82f,1.0f,0.95f,0.75f),
            new Star("Bellatrix","Bright star in Orion.",5.4000f,6.0000f,1.64f,0.80f,0.88f,1.00f),
            new Star("Elnath","Bright star near Taurus/Auriga.",5.4000f,29.0000f,1.68f,0.75f,0.85f,1.00f),
            new Star("Alnilam","Orion's Belt star.",5.6000f,-1.0000f,1.70f,0.75f,0.85f,1.00f),
            new Star("Adhara","Bright star in Canis Major.",6.9333f,-29.0000f,1.51f,0.75f,0.85f,1.00f),
            new Star("Pollux","Bright star in Gemini.",7.7333f,28.0000f,1.15f,1.0f,0.90f,0.65f),
            new Star("Avior","Star in Carina.",8.4000f,-59.0000f,2.40f,1.0f,0.88f,0.62f),
            new Star("Suhail","Star in Vela.",9.1333f,-43.0000f,2.23f,1.0f,0.85f,0.60f),
            new Star("Miaplacidus","Star in Carina.",9.2000f,-70.0000f,1.70f,0.92f,0.94f,1.00f),
            new Star("Alphard","Bright star in Hydra.",9.4667f,-9.0000f,2.00f,1.0f,0.88f,0.62f),
            new Star("Dubhe","One of the Big Dipper pointer stars.",11.0667f,62.0000f,1.87f,1.0f,0.90f,0.65f),
            new Star("Denebola","Tail of Leo.",11.8000f,15.0000f,2.14f,0.92f,0.94f,1.00f),
            new Star("Gienah","Star in Corvus.",12.2667f,-17.0000f,2.80f,0.92f,0.94f,1.00f),
            new Star("Acrux","Bright star in Crux (Southern Cross).",12.4000f,-63.0000f,1.40f,0.75f,0.85f,1.00f),
            new Star("Gacrux","Star in Crux.",12.5333f,-57.0000f,1.63f,1.0f,0.70f,0.50f),
            new Star("Alioth","Star in Ursa Major.",12.8667f,56.0000f,1.76f,0.92f,0.94f,1.00f),
            new Star("Alkaid","End star of the Big Dipper handle.",13.8000f,49.0000f,1.85f,0.75f,0.85f,1.00f),
            new Star("Hadar","Bright star in Centaurus.",14.0667f,-60.0000f,0.60f,0.75f,0.85f,1.00f),
            new Star("Menkent","Star in Centaurus.",14.0667f,-36.0000f,2.06f,1.0f,0.88f,0.62f),
            new Star("Rigil Kentaurus","Alpha Centauri system (very close).",14.6667f,-61.0000f,-0.01f,1.0f,0.95f,0.75f),
            new Star("Zubenelgenubi","Star in Libra.",14.8000f,-16.0000f,3.28f,0.92f,0.94f,1.00f),
            new Star("Kochab","Bright star in Ursa Minor.",14.8667f,74.0000f,2.08f,1.0f,0.80f,0.55f),
            new Star("Alphecca","Star in Corona Borealis.",15.5333f,27.0000f,2.24f,0.92f,0.94f,1.00f),
            new Star("Atria","Star in Triangulum Australe.",16.8000f,-69.0000f,1.92f,1.0f,0.88f,0.62f),
            new Star("Sabik","Star in Ophiuchus.",17.1333f,-16.0000f,2.43f,0.92f,0.94f,1.00f),
            new Star("Shaula","Star in Scorpius.",17.5333f,-37.0000f,1.62f,0.75f,0.85f,1.00f),
            new Star("Rasalhague","Star in Ophiuchus.",17.6000f,13.0000f,2.10f,0.92f,0.94f,1.00f),
            new Star("Eltanin","Bright star in Draco.",17.9333f,51.0000f,2.23f,1.0f,0.85f,0.60f),
            new Star("Kaus Australis","Star in Sagittarius.",18.4000f,-34.0000f,1.80f,0.92f,0.94f,1.00f),
            new Star("Nunki","Star in Sagittarius.",18.9333f,-26.0000f,2.06f,0.75f,0.85f,1.00f),
            new Star("Peacock","Star in Pavo.",20.4000f,-57.0000f,1.91f,0.75f,0.85f,1.00f),
            new Star("Enif","Star in Pegasus.",21.7333f,10.0000f,2.40f,1.0f,0.85f,0.60f),
            new Star("Al Na'ir","Star in Grus.",22.1333f,-47.0000f,1.74f,0.75f,0.85f,1.00f),
            new Star("Markab","Star in Pegasus.",23.0667f,15.0000f,2.49f,0.92f,0.94f,1.00f),
            new Star("Polaris","The current North Star (approx).",2.7333f,89.0000f,2.01f,1.0f,0.95f,0.75f),
            // Additional labeled stars (approx values)
            new Star("Beta Hydri","Bright southern star.",0.4292f,-77.2542f,2.8200f,1.0f,0.95f,0.75f),
            new Star("Eta Cassiopeiae","Bright star system in Cassiopeia.",0.8184f,57.8152f,3.4600f,1.0f,0.95f,0.75f),
            new Star("Tau Ceti","Nearby Sun-like star.",1.7345f,-15.9375f,3.4900f,1.0f,0.95f,0.75f),
            new Star("Epsilon Eridani","Nearby star with known planets.",3.5488f,-9.4583f,3.7200f,1.0f,0.90f,0.65f),
            new Star("Sigma Draconis","Nearby star in Draco.",19.5393f,69.6612f,4.6700f,1.0f,0.95f,0.75f),
            new Star("Delta Pavonis","Nearby star in Pavo.",20.1452f,-66.1821f,3.5500f,1.0f,0.95f,0.75f),
            new Star("Mu Herculis","Nearby star in Hercules.",17.7743f,27.7207f,3.4200f,1.0f,0.95f,0.75f),
            new Star("Beta Canum Venaticorum","Cor Caroli (bright star).",12.5624f,41.3575f,4.2400f,0.92f,0.94f,1.00f),
            new Star("Epsilon Indi","Nearby southern star.",22.0560f,-56.7860f,4.6900f,1.0f,0.85f,0.60f),
            new Star("61 Cygni","Famous nearby binary (Cygni).",21.1150f,38.7494f,5.2000f,1.0f,0.80f,0.55f)
    };

}
