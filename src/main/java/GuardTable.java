/**
 * The seeds that every GameCanvas method compares with its guardSeed field. Each entry must
 * equal GameCanvas.guardSeedN for the same N, or that method returns at once.
 */
public class GuardTable {
    /**
     * Index N pairs with guardSeedN, so reordering entries stops those methods.
     */
    public static final int[] values = {58513, 27017, 22618, 43938, 50436, 18349, 22618, 28100};
}
