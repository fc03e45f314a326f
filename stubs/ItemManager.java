// Stand-in for the carrier billing (SMS purchase) SDK, which is not served anywhere:
// every purchase answers unpaid. Only test code sets `paid` (to simulate a paid purchase).
import javax.microedition.midlet.MIDlet;

public final class ItemManager {
    static boolean paid;
    private static ItemManager instance;

    private ItemManager() {
    }

    public static ItemManager getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new ItemManager();
        }
        return instance;
    }

    public boolean buy(int type) {
        return paid;
    }
}
