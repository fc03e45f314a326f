/**
 * Holds process-wide static game data: some tables are filled in here, while the rest start null
 * and must be assigned before anything reads them. The class has no methods. Only the skill, move,
 * script and help tables are final, and even there final fixes just the array reference, so any
 * code can change elements and every reader sees the change. Several tables are indexed side by
 * side, such as menuTitles with menuItems and weaponMoves with skillDescriptions and
 * moveIconFrames, so their lengths must change together.
 */
public final class GameData {
	
    /**
     * Declared with no initializer, so this field and the other bare fields down to skillNames
     * stay null until assigned, and indexing them earlier throws NullPointerException.
     */
    public static byte[][] monsterFrameTable;
    public static byte[][] monsterAttributeTable;
    public static byte[][] monsterStatTable;
    public static byte[] playerBaseStats;
    public static byte[][] mainQuestRewards;
    public static byte[][] skillRequiredLevels;
    public static short[][] skillSoulCosts;
    public static short[] upgradeSoulCosts;

    public static String[][] skillLevelTexts;
    public static String[] skillNames;
    /**
     * A byte, so a progress value above 127 wraps to a negative number.
     */
    public static byte mainQuestProgress = 0;
    /**
     * Has four entries, matching the four rows of menuItems, so adding a menu means growing both
     * arrays.
     */
    public static String[] menuTitles = {"Bản đồ nhiệm vụ", "Ba lô", "Võ thuật", "Hệ thống"};

    /**
     * Rows hold 3, 2, 2 and 4 entries, so an item index that is valid in one row can be out of
     * range in another.
     */
    public static String[][] menuItems = {
        {"Bản đồ", "Nhiệm vụ", "Trợ giúp"},
        {"Thuộc tính nhân vật", "Ba lô"},
        {"Sửa chữa quân bị", "Phục hồi ma thuật"},
        {"Shop mang theo", "Lưu Game", "Âm thanh bật", "Quay lại menu chính"}
    };
    /**
     * Also null until assigned, like the other bare array fields through promptStrings.
     */
    public static byte[] sideQuestStates;
    public static byte[] takenSideQuestStates;
    public static String[][] takenSideQuests;
    public static String[][] mainQuests;
    public static byte[] mainQuestCities;
    public static String[][] sideQuests;
    public static String[] secondaryStrings;
    public static String[] tertiaryStrings;
    public static String[] regionNames;
    public static String[] promptStrings;
    /**
     * One row per socketed item key 25..30: a roll below entry i gives i empty sockets.
     */
    public static byte[][] socketChances = {
        {60, 90, 100}, {50, 85, 100}, {40, 75, 95, 100},
        {60, 90, 100}, {50, 85, 100}, {40, 75, 95, 100}
    };
    /**
     * Holds 79 entries, all 40, and is not final, so any caller can change its contents.
     */
    public static byte[] fillBytes = { 40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40, 40, 40, 40, 40, 40, 
				  40 
				  };

    /**
     * Rows hold 14, 22 and 40 values, and each longer row begins with all of the row before it. An
     * index that is valid in row 0 therefore gives the same cost in every row.
     */
    public static final short[][] skillCostTable = {
        {85, 100, 144, 171, 158, 90, 30, 240, 202, 205, 20, 50, 135, 285},
        {85, 100, 144, 171, 158, 90, 30, 240, 202, 205, 20, 50, 135, 285, 175, 20, 45, 155, 85, 100, 144, 171},
        {85, 100, 144, 171, 158, 90, 30, 240, 202, 205, 20, 50, 135, 285, 175, 20, 45, 155, 85, 100, 144, 171, 158, 90, 30, 240, 202, 205, 20, 50, 85, 100, 144, 171, 158, 90, 175, 20, 45, 155}
    };
    /**
     * Rows hold 7, 11 and 20 values and never decrease along a row. All three rows share their
     * first seven values, but at index 7 row 1 has 68 and row 2 has 60.
     */
    public static final short[][] skillDamageTable = {
        {25, 30, 35, 40, 45, 50, 55},
        {25, 30, 35, 40, 45, 50, 55, 68, 68, 68, 68},
        {25, 30, 35, 40, 45, 50, 55, 60, 72, 72, 72, 79, 79, 79, 79, 90, 90, 90, 90, 90}
    };
    /**
     * Twelve rows of three values each; rows 1, 4 and 5 are all zero.
     */
    public static final byte[][] skillLevelValues = {
        {20, 30, 40},
        {0, 0, 0},
        {5, 10, 15},
        {5, 10, 15},
        {0, 0, 0},
        {0, 0, 0},
        {10, 15, 20},
        {4, 7, 10},
        {5, 10, 15},
        {10, 30, 50},
        {1, 2, 3},
        {1, 2, 3}
    };
    /**
     * Rows hold 4, 7 and 9 indices, and each row is in ascending order.
     */
    public static final byte[][] skillIndexA = {
        {7, 9, 10, 11},
        {7, 8, 9, 10, 11, 12, 13},
        {5, 7, 8, 9, 16, 17, 18, 19, 20}
    };
    /**
     * Values stay within 0..18, matching the 19 entries in skillDescriptions and moveIconFrames.
     * Adding an index above 18 needs both arrays to grow.
     */
    public static final byte[][] weaponMoves = {
        {0, 1, 2, 3},
        {6, 7, 8, 9},
        {0, 1, 2, 3, 5},
        {6, 7, 8, 9, 11},
        {0, 1, 2, 3, 4, 5},
        {6, 7, 8, 9, 10, 11},
        {12, 13, 14, 15, 16, 17, 18}
    };
    /**
     * Nineteen entries in groups of 6, 6 and 7, which line up with the ranges weaponMoves draws
     * from: indices 0..5, 6..11 and 12..18.
     */
    public static final String[] skillDescriptions = {
        "Đoạn cát: Chém ngang qua trái", "Đoạn cát: Chém ngang sang phải", "Nham xà: Tấn công về phía trước", "Thanh Long: Tấn công liên tiếp bằng lửa", "Yến ngữ: Vòng lửa xoay quanh nhân vật", "Truy hối: Gây cháy trong phạm vi rộng",
        "Đoạn cát: Chém ngang qua trái", "Đoạn cát: Chém ngang sang phải", "Hàn ma cương: Tấn công nhanh liên tục về phía trước", "Tuyết ảnh: Tạo ra lớp băng xung quanh không khí gây sát thương liên tiếp", "Hàn tinh thạch: Tạo ra băng đá sắc nhọn phía trước", "Hàn binh pháp:Sau khi tấn công nhảy về phía trước và tạo ra tảng băng lớn",
        "Đoạn cát: Chém ngang qua trái", "Đoạn cát: Chém ngang sang phải", "Hàn nham xà: Tấn công nhanh và liên tiếp về phía trước", "Hán Long bộ: Tạo ra một trận mưa hỏa thạch", "Yến ngữ: Vòng lửa xoay quanh nhân vật", "Hàn tinh thạch: Tạo ra băng đá sắc nhọn phía trước", "Hối binh pháp: Sau khi tấn công bằng lửa gây ra một loạt tấn công bằng băng"
    };
    /**
     * Same length and indexing as skillDescriptions, and a frame number can repeat; for example,
     * 71 appears at index 0 and at index 12.
     */
    public static final byte[] moveIconFrames = {
         71, 72, 73, 74, 75, 76, 65, 66, 67, 68, 69, 70, 71, 65, 74, 68, 75, 69, 77
    };
    /**
     * Three flat byte rows, so inserting or removing one value shifts every later position in that
     * row.
     */
    public static final byte[][] scriptCodeTable = {
        {
            0, 18, 2, 1, 0, 15, 2, 1, 0, 14, 2, 1, 0, 18, 2, 1, 1, 0, 1, 1, 0, 16, 2, 1, 0, 16, 2, 1, 0, 14, 2, 1, 0, 14, 2, 1, 1, 2, 1, 3, 1, 4, 2, 1, 0, 18, 2, 1, 0, 18, 2, 3, 0, 17, 0, 19, 2, 1, 0, 19, 2, 1
        },
        {
            1, 5, 1, 6, 1, 7, 0, 14, 2, 1, 0, 18, 2, 2, 1, 8, 2, 1, 0, 18, 2, 3, 0, 18, 2, 4, 0, 18, 0, 19, 2, 1, 0, 19, 2, 1
        },
        {
            1, 9, 1, 10, 2, 1, 0, 18, 2, 2, 1, 11, 2, 1, 0, 18, 2, 3, 1, 12, 2, 1, 0, 18, 2, 4, 0, 18, 2, 4, 0, 18, 0, 19, 2, 1, 0, 19, 2, 1
        }
    };
    /**
     * The strings embed '#' followed by one CJK character before a span and use full-width
     * punctuation. Keep those tags intact when editing the text, since whatever draws these
     * strings receives them as written.
     */
    public static final String[] helpTexts = {
        "Có thể thấy#红Phục hồi ma thuật chia làm 3 loại#白được chia thành#蓝\"Băng\"#红\"Lửa\"#黄\"Thụ động\"#白Khi học được kỹ năng thì nó sẽ sáng lên。",
        "Trong#蓝Kỹ năng băng#白và#红Kỹ năng lửa#白Cần chuyển sang thuộc tính tương ứng để có hiệu quả，Các#黄kỹ năng thụ động#白sẽ có hiệu lực sau khi học#白。",
        "Kỹ năng thụ động#红“Hạm binh bộ pháp“#白đã được mở，Vì vậy bạn di chuyển nhanh hơn。",
        "Mỗi skill có một cấp, khi bạn đạt đến mức độ yêu cầu, có thể tiêu thụ một số tiền nhất định của soul để thực hiện việc nâng cấp phép thuật, cho hiệu quả lớn hơn. Phép thuật và soul yêu cầu với các cấp đã hướng dẫn cụ thể.",
        "Bây giờ cố gắng để nâng cấp kỹ năng với cấp độ soul",
        "Sau đó, khi bạn tập hợp lại vật liệu với nhau, vàssau khi đạt được mức độ yêu cầu, sẽ tiêu thụ các soul cần thiết của vũ khí có thể được rèn thành vũ khí mới.",
        "Hai thuộc tính của các loại vũ khí có thể được nâng cấp lên cấp 3, nâng cấp vũ khí sau khi tấn công và tấn công số lượng lần tấn công sẽ được nâng lên.",
        "Đứa kiếm Côn vũ để rèn",
        "Thu thập vật liệu, nhần Ok để bắt đầu chế tạo",
        "Vũ khí và áo giáp (có lỗ) có thể được khảm ngọc để tăng cường thuộc tính",
        "Chọn khảm vũ khí",
        "Khảm vào lỗ đầu tiên",
        "Chọn một để được khảm đá quý, bấm OK để bắt đầu khảm"
    };
}
