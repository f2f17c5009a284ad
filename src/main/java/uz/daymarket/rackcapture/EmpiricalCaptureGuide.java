/*
 * Holds fixed reference lines for four capture slots, measured on one source frame of 1920 by 2560
 * pixels, and hands them out for on-screen guides. Each slot has one upright line and three or
 * four beam lines in normalized image coordinates, plus a level number per beam and a SHA-256
 * string. Each accessor that reads the tables checks that the slot is 0..3 and returns copies, so
 * callers cannot change the shared arrays. The angle helpers scale normalized deltas back to
 * source pixels before calling atan2, because the two axes have different lengths.
 */
package uz.daymarket.rackcapture;

final class EmpiricalCaptureGuide {
    static final String SOURCE_CAPTURE = "49a31a43-5eb3-4d54-943a-14fe7cbaa3b9";
    static final int SOURCE_WIDTH = 1920;
    static final int SOURCE_HEIGHT = 2560;
    static final String SOURCE_GEOMETRY_SHA256 =
            "78a1552b6b523d6be482c98d3898bed9af87b3e0771f6a91da77f04e37e315a2";
    static final String VERSION = "observed-frame-guides-v1";

    /**
     * Indexed by slot, in the same order as the geometry tables.
     */
    private static final String[] SOURCE_SHA256 = {
            "8da374e099d1f02630585cc83199531b0c67a3468c0a4a69194894dc079d86f9",
            "9626c52e83756898b5afe27104de2e55ddab7ad6797b13830b9b959838179b3f",
            "de067fe3f690e54f42df39ec6dbfb23c917fd2c104d34b8f679e3113aa6e8689",
            "08441c09e3b764e24b8bb3767c8cb7e294a5bc180626ab0c7b697a3a3cd00cd8"
    };

    // Normalized [topX, topY, bottomX, bottomY] per slot.
    private static final double[][] UPRIGHTS = {
            {0.05723247824, 0.0, 0.142365635581, 1.0},
            {0.943990683605, 0.0, 0.869421652331, 1.0},
            {1.0, 0.06715068693, 0.723714229854, 1.0},
            {0.004499876703, 0.0, 0.341276858688, 1.0}
    };

    // Normalized [leftX, leftY, rightX, rightY] per beam.
    private static final double[][][] BEAMS = {
            {{0.081251017407, 0.282129077757, 1.0, 0.216722718047},
                    {0.103987180196, 0.549194971923, 1.0, 0.65973139313},
                    {0.124758413281, 0.793180203222, 0.837309481659, 1.0}},
            {{0.0, 0.271101778566, 0.91854964797, 0.341174281078},
                    {0.0, 0.6866875, 0.899270184632, 0.599719457384},
                    {0.163595947064, 1.0, 0.882371382752, 0.826339028428}},
            {{0.0, 0.143238652042, 1.0, 0.047212161976},
                    {0.0, 0.545913484186, 0.91219242724, 0.363623552282},
                    {0.0, 0.776409646739, 0.856078948474, 0.553084703659},
                    {0.113438804169, 1.0, 0.787621021814, 0.784225561276}},
            {{0.054247141753, 0.147715751703, 1.0, 0.163946055684},
                    {0.14596984161, 0.420070172471, 1.0, 0.571606739458},
                    {0.207610005048, 0.603099793663, 1.0, 0.831119366953},
                    {0.280528229117, 0.819617631786, 0.756461931949, 1.0}}
    };

    // Level number of each beam in BEAMS.
    private static final int[][] BEAM_LEVELS = {
            {5, 4, 3}, {5, 4, 3}, {4, 3, 2, 1}, {4, 3, 2, 1}
    };

    private EmpiricalCaptureGuide() {
    }

    static String sourceSha256(int slot) {
        checkSlot(slot);
        return SOURCE_SHA256[slot];
    }

    static double[] upright(int slot) {
        checkSlot(slot);
        return UPRIGHTS[slot].clone();
    }

    static double[][] beams(int slot) {
        checkSlot(slot);
        double[][] beams = new double[BEAMS[slot].length][];
        // Each row is cloned; cloning only the outer array would still share the inner rows.
        for (int index = 0; index < beams.length; index++) beams[index] = BEAMS[slot][index].clone();
        return beams;
    }

    static int[] beamLevels(int slot) {
        checkSlot(slot);
        return BEAM_LEVELS[slot].clone();
    }

    static double[] cornerBeam(int slot) {
        checkSlot(slot);
        double[][] layer = BEAMS[slot];
        // Slots 0 and 1 take the first beam and slots 2 and 3 the last. For slot 0 that is level
        // 5; for slot 2 it is index 3, level 1.
        return layer[slot < 2 ? 0 : layer.length - 1].clone();
    }

    static double[] cornerUpright(int slot) {
        return upright(slot);
    }

    static String instruction(int slot) {
        checkSlot(slot);
        // Slots 0 and 3 get the first side word, slots 1 and 2 the second.
        return "Совместите " + (slot == 0 || slot == 3 ? "левую" : "правую")
                + " стойку с голубым пунктиром, наклон передних балок — с жёлтым.";
    }

    static double uprightTiltDegrees(int slot) {
        double[] line = upright(slot);
        // atan2(dx, dy) measures the tilt from vertical. For slot 0, dx = 0.0851 * 1920 ≈ 163.5
        // and dy = 2560, giving about 3.65 degrees; the angle is positive because the bottom sits
        // right of the top.
        double dx = (line[2] - line[0]) * SOURCE_WIDTH;
        double dy = (line[3] - line[1]) * SOURCE_HEIGHT;
        return Math.toDegrees(Math.atan2(dx, dy));
    }

    static double beamAngleDegrees(int slot, int beam) {
        checkSlot(slot);
        if (beam < 0 || beam >= BEAMS[slot].length) {
            throw new IllegalArgumentException("Unknown beam index");
        }
        double[] line = BEAMS[slot][beam];
        double dx = (line[2] - line[0]) * SOURCE_WIDTH;
        double dy = (line[3] - line[1]) * SOURCE_HEIGHT;
        // Measured from horizontal, with y growing downward. For slot 0, beam 0, dx ≈ 0.9187 *
        // 1920 ≈ 1764 and dy ≈ -0.0654 * 2560 ≈ -167.4, giving about -5.4 degrees with the right
        // end higher.
        return Math.toDegrees(Math.atan2(dy, dx));
    }

    private static void checkSlot(int slot) {
        if (slot < 0 || slot > 3) throw new IllegalArgumentException("Expected slot 0..3");
    }
}
