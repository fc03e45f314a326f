#!/usr/bin/env python3
"""Generate every resource the game loads into src/main/resources/. Run: python3 tools/mkdata.py

Writes /2.dat (data pack, sections 1..11 as GameScene.loadAllData and ShopMenu.loadData read
them), the string packs /text /help /about /tips /cityname /monname /npc, the sprite packs
/data/{ui,cover,role}/sprites with their sheets i.png, the loose images (/data/ui/cwa.png,
head.png, aim.png, /data/head/*, /logo/*, /tuijian/*) and silent /sound/0..3.mid.
Pack = sections (u16 length + body); blocks are u16 count + big-endian values; strings are
writeUTF; images are u16 length + PNG. Art is flat colour boxes, music is silent. Stdlib only.
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, 'src', 'main', 'resources')

# ---------------------------------------------------------------- block encoders
def u16(n): return struct.pack('>H', n)
def arr(fmt, v): return u16(len(v)) + struct.pack('>%d%s' % (len(v), fmt), *v)
def B(v): return arr('b', v)                      # bytes
def S(v): return arr('h', v)                      # shorts
def BT(rows): return u16(len(rows)) + b''.join(B(r) for r in rows)
def ST(rows): return u16(len(rows)) + b''.join(S(r) for r in rows)
def IT(rows): return u16(len(rows)) + b''.join(arr('i', r) for r in rows)
def utf(s): b = s.encode('utf-8'); return u16(len(b)) + b
def STR(v): return u16(len(v)) + b''.join(utf(s) for s in v)
def STRT(rows): return u16(len(rows)) + b''.join(STR(r) for r in rows)
def pack(*secs): return b''.join(u16(len(s)) + s for s in secs)

def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    WRITTEN.append(path)
WRITTEN = []

# ---------------------------------------------------------------- images
PAL = [(0, 0, 0, 0), (216, 200, 156, 255), (74, 46, 20, 255), (240, 192, 64, 255), (255, 255, 255, 255),
       (216, 48, 32, 255), (48, 80, 208, 255), (48, 160, 64, 255), (240, 128, 32, 255), (96, 208, 240, 255),
       (144, 64, 192, 255), (128, 128, 128, 255), (244, 236, 208, 255), (0, 0, 0, 150), (154, 106, 58, 255),
       (24, 32, 58, 255), (232, 184, 144, 255), (112, 40, 140, 255)]
T, BG, DK, GO, WH, RD, BL, GR, OR, CY, PU, GY, LT, SH, BR, NV, SK, VI = range(18)

def png(w, h, rects, bg=T):
    """Palette PNG of w x h filled with bg, then each (x, y, w, h, colour) painted in order."""
    px = bytearray([bg]) * (w * h)
    for x, y, rw, rh, c in rects:
        for yy in range(max(0, y), min(h, y + rh)):
            px[yy * w + max(0, x): yy * w + min(w, x + rw)] = bytes([c]) * (min(w, x + rw) - max(0, x))
    raw = b''.join(b'\0' + bytes(px[r * w:(r + 1) * w]) for r in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(v for c in PAL for v in c[:3])) + chunk(b'tRNS', bytes(c[3] for c in PAL))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
def image(w, h, rects=(), bg=T): p = png(w, h, rects, bg); return u16(len(p)) + p
def card(w, h, c, b=DK): return image(w, h, [(0, 0, w, h, b), (2, 2, w - 4, h - 4, c)])

# A "sheet" (240x160): a 120x160 block of the screen colour `big` on the left, 30x32 blocks of
# every palette colour c on the right; frames are pieces cut out of the blocks.
def sheet(big): return image(240, 160, [(0, 0, 120, 160, big)] + [(120 + (c - 1) % 4 * 30, (c - 1) // 4 * 32, 30, 32, c) for c in range(1, 18)])
def rect(c, x, y, w, h):
    bx, by = 120 + (c - 1) % 4 * 30, (c - 1) // 4 * 32
    return [(bx, by, min(30, w - i), min(32, h - j), x + i, y + j) for j in range(0, h, 32) for i in range(0, w, 30)]
def screen(x, y): return [(0, 0, 120, 160, x + i * 120, y + j * 160) for j in (0, 1) for i in (0, 1)]   # 240x320
def outline(c, x, y, w, h, t=2): return rect(c, x, y, w, t) + rect(c, x, y + h - t, w, t) + rect(c, x, y, t, h) + rect(c, x + w - t, y, t, h)
def box(x, y, w, h, fill=LT): return rect(DK, x, y, w, h) + rect(fill, x + 2, y + 2, w - 4, h - 4)

def sprite(frames, hits, actions):
    return (ST([[v for p in f for v in p] for f in frames]) + ST(hits) + u16(len(actions))
            + b''.join(BT([list(r) for r in a]) for a in actions))

# ---------------------------------------------------------------- items (keys 0..52)
# (name, slot type, sort key, stack limit, cost, required level, quality, base effects, description)
# Sort keys put weapons and armour first, so that using up potions, materials and gems (which sorts
# the rows) leaves the rows of the worn and the chosen equipment where they are.
POTION = [(w, 'Bình %s %s' % (w, z), p) for w in ('máu', 'mana') for z, p in (('nhỏ', 25), ('vừa', 40), ('lớn', 65))]
ITEMS = [(n, 3, 20 + i, 20, (50, 120, 250, 60, 140, 280)[i], 1, i % 3, [], 'Hồi %d%% %s.' % (p, w))
         for i, (w, n, p) in enumerate(POTION)]
MATS = [('Quặng sắt', 'Quặng thô ở Hang Đá, dùng rèn kiếm.'), ('Gỗ lim', 'Gỗ cứng ở Rừng Trúc.'),
        ('Da sói', 'Da của Sói xám.'), ('Tinh thiết', 'Sắt tinh luyện, rèn vũ khí cao cấp.'),
        ('Tơ nhện', 'Tơ dai của Nhện độc.'), ('Băng tinh', 'Tinh thể lạnh giá, rèn kiếm băng.'),
        ('Hỏa tinh', 'Tinh thể nóng rực, rèn kiếm lửa.'), ('Cánh dơi', 'Cánh của Dơi lửa.'),
        ('Lông tuyết', 'Lông trắng của Người tuyết.'), ('Hàn ngọc', 'Ngọc băng nghìn năm ở Đồng Tuyết.'),
        ('Nham thạch', 'Đá dung nham ở Núi Lửa.'), ('Ma cốt', 'Xương Quỷ đá, đầy ma khí.')]
ITEMS += [(n, 4, 30 + i, 99, 20 + 10 * i, 1, i // 4, [], d + ' Nguyên liệu rèn.') for i, (n, d) in enumerate(MATS)]
# weapons 18..24 (name, attack, magic, level, cost): 18/20/22 ice, 19/21/23 fire, 24 both
WEAPONS = [('Băng kiếm', 8, 6, 1, 500), ('Hỏa kiếm', 10, 4, 1, 500), ('Hàn băng kiếm', 18, 14, 8, 2000),
           ('Liệt hỏa kiếm', 22, 10, 8, 2000), ('Tuyết long kiếm', 32, 26, 16, 6000),
           ('Viêm long kiếm', 38, 20, 16, 6000), ('Âm dương kiếm', 34, 34, 25, 15000)]
KIND = ['Kiếm hệ băng, dùng tuyệt kỹ băng.#回', 'Kiếm hệ lửa, dùng tuyệt kỹ lửa.#回', 'Kiếm băng hỏa hợp nhất.#回']
ITEMS += [(n, 0, 1 + i, 1, c, lv, 1 + i // 2, [1, a, 3, m] + [-1, 0] * (1 if i < 2 else 2), KIND[2 if i == 6 else i % 2])
          for i, (n, a, m, lv, c) in enumerate(WEAPONS)]
# socketed equipment 25..30: armour (slot 1) then accessories (slot 2); two base effect pairs each
EQUIP = [('Áo vải', [0, 20, 5, 2], 'Áo mỏng nhẹ.'), ('Áo da', [0, 60, 5, 6], 'Áo may từ da sói.'),
         ('Giáp sắt', [0, 120, 5, 12], 'Giáp nặng, phòng thủ cao.'), ('Nhẫn đồng', [4, 2, 2, 20], 'Nhẫn đeo tay.'),
         ('Dây chuyền bạc', [6, 5, 4, 3], 'Dây chuyền hộ thân.'), ('Ngọc bội', [7, 10, 5, 5], 'Ngọc bội cổ, tăng mana.')]
ITEMS += [(n, 1 + i // 3, 10 + i, 1, (300, 1500, 5000, 400, 1800, 5000)[i], (1, 8, 16)[i % 3], i % 3, e, d + '#回')
          for i, (n, e, d) in enumerate(EQUIP)]
GEMS = ['Côn lôn thạch', 'Xích đế hỏa thạch', 'Yêu nhãn thạch', 'Lục âm thạch', 'Hàn tinh thạch', 'Yêu huyết thạch',
        'Thiết thạch', 'Mithril', 'Linh thạch', 'Bạo tâm thạch', 'Cốt nhuệ thạch']     # effects 11..21
ITEMS += [(n, 5 if i < 6 else 6, 50 + i, 9, 800 + 100 * i, 1, 2 + i % 2, [11 + i, 1],
           'Đá quý, khảm vào ' + ('vũ khí.' if i < 6 else 'áo giáp.')) for i, n in enumerate(GEMS)]
QUEST = [('Thư trưởng làng', 'Thư gửi thợ rèn ở trấn Bạch Vân.'), ('Chìa khóa cũ', 'Mở cửa sâu trong Hang Đá.'),
         ('Bản đồ rách', 'Một mảnh bản đồ cổ.'), ('Lệnh bài', 'Lệnh bài của trấn Bạch Vân.'),
         ('Tuyết liên', 'Hoa quý mọc ở Đồng Tuyết.'), ('Nanh sói chúa', 'Chiến lợi phẩm ở Hang Sói.'),
         ('Tro núi lửa', 'Tro nóng ở Núi Lửa.'), ('Mảnh ngọc cổ', 'Mảnh vỡ phong ấn Ma Vương.'),
         ('Bình rượu', 'Rượu ngon của quán trọ.')]
ITEMS += [(n, 4, 70 + i, 9, 10, 1, 1, [], d) for i, (n, d) in enumerate(QUEST)]
ITEMS += [('Tiền vàng', 4, 100, 99, 0, 1, 3, [], 'Tiền vàng.'),
          ('Linh hồn', 4, 101, 99, 0, 1, 4, [], 'Dùng nâng kỹ năng và rèn vũ khí.')]
assert len(ITEMS) == 53
FORGE = [[6, 3, 11, 2], [6, 3, 12, 2], [9, 3, 15, 2], [9, 3, 16, 2]]    # weapon 18..21 -> 20..23
FORGE_SOULS = [200, 200, 600, 600]

# ---------------------------------------------------------------- skills (4 x 3 grid)
# (name, text, per-level value text with {v} = GameData.skillLevelValues); skills 0, 1, 4, 5 are the
# weapon-bound active skills (dearer to raise), the rest passive
VALUES = [[20, 30, 40], [0, 0, 0], [5, 10, 15], [5, 10, 15], [0, 0, 0], [0, 0, 0],
          [10, 15, 20], [4, 7, 10], [5, 10, 15], [10, 30, 50], [1, 2, 3], [1, 2, 3]]
SKILLS = [('Thanh Long', 'Tuyệt kỹ lửa: chém liên tiếp bằng lửa.', 'Sát thương thêm {v}%.'),
          ('Truy hồn hỏa', 'Tuyệt kỹ lửa: gây cháy trong phạm vi rộng.', 'Uy lực tăng theo cấp.'),
          ('Kiếm tâm', 'Nội công: tăng tỉ lệ chí mạng.', 'Crit +{v}.'),
          ('Băng phách', 'Nội công: đòn băng có thể đóng băng địch.', 'Tỉ lệ {v}%.'),
          ('Tuyết ảnh', 'Tuyệt kỹ băng: lớp băng quanh người gây sát thương liên tục.', 'Uy lực tăng theo cấp.'),
          ('Hàn binh pháp', 'Tuyệt kỹ băng: nhảy tới và tạo tảng băng lớn.', 'Uy lực tăng theo cấp.'),
          ('Cuồng nộ', 'Nội công: tăng tấn công.', 'Tấn công +{v}%.'),
          ('Hỏa ấn', 'Nội công: đòn thường có thể gây bỏng.', 'Tỉ lệ {v}%.'),
          ('Minh tưởng', 'Nội công: tự hồi mana theo thời gian.', 'Hồi {v} mana mỗi lần.'),
          ('Dược lý', 'Nội công: bình thuốc hồi nhiều hơn.', 'Hiệu quả +{v}%.'),
          ('Trường kiếm', 'Nội công: tăng tầm đánh.', 'Tầm đánh +{v}.'),
          ('Hàn binh bộ pháp', 'Nội công: di chuyển nhanh hơn.', 'Tốc độ +{v}.')]
SKILL_LEVEL = [[6, 14] if i in (0, 1, 4, 5) else [5, 12] for i in range(12)]      # hero level for 2 / 3
SKILL_SOULS = [[150, 400] if i in (0, 1, 4, 5) else [100, 300] for i in range(12)]
def skill_texts(i):
    (n, d, v), lv, so = SKILLS[i], SKILL_LEVEL[i], SKILL_SOULS[i]
    out = [n + '#回#红Chưa học.#黑 ' + d]
    for L in (1, 2, 3):
        nxt = 'Cấp tối đa.' if L == 3 else 'Lên cấp %d: nhân vật cấp %d, %d linh hồn.' % (L + 1, lv[L - 1], so[L - 1])
        out.append('%s cấp %d#回%s %s#回%s' % (n, L, d, v.format(v=VALUES[i][L - 1]), nxt))
    return out

# ---------------------------------------------------------------- map, cities, battle
# (name, town, x, y (map units of 6 px), (up, down, left, right), monster level,
#  monster sprite sets, (max alive, spawn interval ticks), prompt on entering)
CITIES = [('Thanh Sơn', 1, 2, 10, (-1, -1, -1, 1), 1, [], (0, 0), 'Làng Thanh Sơn, quê nhà yên bình.'),
          ('Rừng Trúc', 0, 18, 10, (2, -1, 0, 3), 2, [10, 11], (3, 50), 'Rừng Trúc: sói và nhện rình rập.'),
          ('Hang Sói', 0, 18, 0, (-1, 1, -1, -1), 4, [10], (4, 40), 'Hang Sói: sói chúa ẩn trong hang.'),
          ('Hang Đá', 0, 34, 10, (-1, -1, 1, 4), 5, [11, 14], (3, 45), 'Hang Đá tối tăm, lối sang Bạch Vân.'),
          ('Bạch Vân', 1, 50, 10, (-1, -1, 3, 5), 6, [], (0, 0), 'Trấn Bạch Vân, có thợ rèn và thợ khảm.'),
          ('Đồng Tuyết', 0, 66, 10, (-1, 6, 4, 7), 8, [13, 10], (4, 40), 'Đồng Tuyết lạnh giá.'),
          ('Núi Lửa', 0, 66, 20, (5, -1, -1, -1), 11, [12, 14], (4, 36), 'Núi Lửa nóng bỏng, coi chừng bị bỏng.'),
          ('Ma Động', 0, 82, 10, (-1, -1, 5, -1), 15, [15], (1, 100), 'Ma Động, hang ổ của Ma Vương.')]
REGIONS = [('Thanh Sơn', [0, 1, 2, 3, 4]), ('Tuyết Sơn', [5, 6, 7])]   # region 1 needs the full game
MAIN_QUESTS = [('Lên đường', 'Gặp trưởng làng ở làng Thanh Sơn.', 0),
               ('Rừng Trúc', 'Trưởng làng nhờ dẹp yêu quái ở Rừng Trúc.', 1),
               ('Hang Đá', 'Vượt qua Hang Đá để đến trấn Bạch Vân.', 3),
               ('Thợ rèn', 'Mang thư của trưởng làng đến thợ rèn trấn Bạch Vân.', 4),
               ('Hàn ngọc', 'Tìm Hàn ngọc ở Đồng Tuyết để rèn kiếm mới.', 5),
               ('Ma Vương', 'Vào Ma Động đánh bại Ma Vương.', 7)]
SIDE_QUESTS = [('Săn sói', 'Thợ săn ở Thanh Sơn nhờ diệt 5 yêu quái quanh làng.'),
               ('Thảo dược', 'Thầy thuốc ở Bạch Vân nhờ diệt 8 yêu quái để hái thuốc.'),
               ('Đường mỏ', 'Thợ mỏ ở Bạch Vân nhờ diệt 10 yêu quái chắn đường mỏ.')]
# Main quest rewards (section 6, levelByteTable), one row per main quest: skill learned, second skill
# (-1 none), tutorial script, item key, count (51 gold, 52 souls: x10), gold / 10
QUEST_REWARDS = [[-1, -1, 2, 31, 1, 5], [0, 4, -1, 0, 3, 10], [-1, -1, 0, 52, 20, 0],
                 [-1, -1, 1, 12, 2, 20], [-1, -1, -1, 32, 1, 50], [-1, -1, -1, 24, 1, 100]]
# Town people (npc sections 2 names, 3 rows): city, x, y, portrait, role (0 talk, 1 merchant, 2 side
# quest), shop list or side quest, kills needed, reward item, reward count; x, y read unsigned
PEOPLE = [('Trưởng làng', [0, 60, 200, 4, 0, 0, 0, 0, 0]), ('Thương nhân', [0, 180, 180, 2, 1, 0, 0, 0, 0]),
          ('Thợ săn', [0, 120, 250, 5, 2, 0, 5, 2, 2]), ('Thợ rèn', [4, 60, 200, 1, 1, 1, 0, 0, 0]),
          ('Thầy thuốc', [4, 180, 250, 3, 2, 1, 8, 5, 2]), ('Thợ mỏ', [4, 120, 170, 0, 2, 2, 10, 33, 1])]
# Monster k = sprite set 10 + k: (name, colour, w, h, guard, maxGuard, hitRange, hitHeight, type, tier,
#  (hp factor, attack growth, defence growth, exp reward, status inflicted), (power %, range px, delay))
MONSTERS = [('Sói xám', GY, 28, 20, 3, 40, 30, 16, 0, 0, (4, 4, 2, 5, -1), (100, 20, 20)),
            ('Nhện độc', GR, 24, 16, 3, 40, 32, 16, 0, 0, (4, 5, 2, 6, 4), (100, 22, 24)),
            ('Dơi lửa', OR, 20, 16, 2, 30, 30, 24, 0, 1, (3, 6, 1, 7, 2), (105, 18, 18)),
            ('Người tuyết', CY, 26, 36, 5, 60, 36, 24, 0, 1, (6, 6, 3, 8, 1), (110, 24, 28)),
            ('Quỷ đá', BR, 30, 38, 7, 80, 40, 24, 0, 1, (7, 7, 4, 9, 0), (115, 28, 30)),
            ('Ma Vương', VI, 40, 56, 10, 120, 50, 32, 1, 2, (20, 9, 5, 60, 3), (125, 36, 26))]
EXP = [20 + 15 * L + 3 * L * L for L in range(51)]          # experience to pass level L
GOLD = [3 + 2 * L for L in range(51)]                       # gold per monster level

SHOP_ITEMS = [('Gói vàng', 'Nhận ngay 30000 vàng để mua trang bị và bình thuốc.', 'Không thể mua thêm.'),
              ('Gói linh hồn', 'Nhận ngay 3000 linh hồn để nâng kỹ năng và rèn vũ khí.', 'Không thể mua thêm.'),
              ('Tăng 10 cấp', 'Nhân vật lập tức tăng 10 cấp (tối đa cấp 50).', 'Đã đạt cấp tối đa.'),
              ('Quà miễn phí', 'Sau 5 lần mua bất kỳ, nhận miễn phí một Bình mana vừa.', 'Đã nhận quà miễn phí.'),
              ('Hồi sinh', 'Hồi sinh tại chỗ, đầy máu và mana, thêm 5 cấp kinh nghiệm.', 'Không thể hồi sinh.'),
              ('Kích hoạt', 'Mở khóa toàn bộ trò chơi, mọi vùng đất sau trấn Bạch Vân.', 'Trò chơi đã được kích hoạt.')]

def data_pack():
    return pack(
        # 1 map
        BT([r for _, r in REGIONS]) + BT([[c[2], c[3]] + list(c[4]) for c in CITIES])
        + STR([n for n, _ in REGIONS]) + STR([c[8] for c in CITIES]),
        # 2 items
        ST([it[7] for it in ITEMS]) + BT([[k] for k in range(53)])
        + STR([it[0] for it in ITEMS]) + STR([it[8] for it in ITEMS]),
        # 3 skills
        BT(SKILL_LEVEL) + ST(SKILL_SOULS) + S(FORGE_SOULS)
        + STRT([skill_texts(i) for i in range(12)]) + STR([s[0] for s in SKILLS]),
        # 4
        B([40] * 79),
        # 5 shop lists: 0 Thanh Sơn, 1 Bạch Vân, 2 gems, 3 materials, 15 portable; others potions
        BT([[0, 1, 3, 4, 18, 19, 25, 28, 6, 7], [0, 1, 2, 3, 4, 5, 26, 27, 29, 30, 31, 37],
            list(range(31, 42)), list(range(6, 18))] + [[0, 1, 3, 4]] * 11 + [[0, 1, 2, 3, 4, 5, 6, 7]]),
        # 6 monsters and hero growth
        BT([[2, m[11][0], m[11][1], m[11][2]] for m in MONSTERS])
        + BT([[m[4], m[5], m[2], m[3], m[6], m[7], m[8], m[9], 10 - m[3]] for m in MONSTERS])
        + BT([list(m[10][:3]) + [0, 0, 0, 0] + list(m[10][3:]) for m in MONSTERS]) + B([5, 5, 3])
        + BT(QUEST_REWARDS),
        # 7 quests
        STRT([[t, d] for t, d, _ in MAIN_QUESTS]) + STRT([list(q) for q in SIDE_QUESTS])
        + B([c for _, _, c in MAIN_QUESTS]),
        # 8 battle, per city
        BT([c[6] for c in CITIES]) + BT([list(c[7]) for c in CITIES]) + IT([EXP, GOLD])
        + B([c[1] for c in CITIES]) + B([c[5] for c in CITIES]),
        # 9 forge
        BT([]) + B([]) + BT(FORGE),
        # 10 item attributes
        B([it[1] for it in ITEMS]) + B([it[2] for it in ITEMS]) + B([it[3] for it in ITEMS])
        + S([it[4] for it in ITEMS]) + B([it[5] for it in ITEMS]) + B([it[6] for it in ITEMS]),
        # 11 ShopMenu purchases
        STRT([list(s) for s in SHOP_ITEMS]) + B([1] * 6) + B([0, 0, 0, 1, 0, 1]))

# ---------------------------------------------------------------- strings
TEXT = ['Tiếp tục', 'Trò chơi mới', 'Trung tâm trò chơi', 'Âm thanh: ', 'Trợ giúp', 'Giới thiệu', 'Thoát']
HELP = ('#红Điều khiển#回#黑Phím 4/6: đi trái, phải.#回Phím 5: tấn công.#回Phím 1: bình máu, phím 3: bình mana.'
        '#回Phím 7/9: tuyệt kỹ.#回Phím 0: đổi vũ khí.#回Phím *: bản đồ, phím thăng: nhiệm vụ.#回Phím mềm trái: menu.'
        '#回#红Vũ khí#回#黑Kiếm băng mở tuyệt kỹ băng, kiếm lửa mở tuyệt kỹ lửa.#回'
        '#红Rèn và khảm#回#黑Ở thị trấn, dùng nguyên liệu và linh hồn để rèn kiếm mạnh hơn. Khảm đá quý vào lỗ trống trên vũ khí, áo giáp.#回'
        '#红Kỹ năng#回#黑Đánh quái nhận linh hồn, dùng để nâng cấp kỹ năng.')
ABOUT = ('#红Hành Trình Anh Hùng#回#黑Trò chơi nhập vai hành động.#回Phiên bản 1.0#回Màn hình 240x320.#回'
         'Dùng kiếm băng và kiếm lửa, rèn vũ khí, khảm đá quý và đánh bại Ma Vương.#回Chúc bạn chơi game vui vẻ!')
TIPS = ['Kiếm băng mở tuyệt kỹ băng, kiếm lửa mở tuyệt kỹ lửa.',
        'Thu thập nguyên liệu để rèn vũ khí mạnh hơn ở thị trấn.',
        'Khảm đá quý vào lỗ trống trên vũ khí và áo giáp.',
        'Linh hồn dùng để nâng cấp kỹ năng và rèn vũ khí.',
        'Shop mang theo bán bình thuốc ở mọi nơi.',
        'Nhớ lưu game thường xuyên trong menu Hệ thống.',
        'Quái ở Núi Lửa gây bỏng, hãy mang theo bình máu.']
NPC = ['Chào người trẻ tuổi, yêu quái đang tràn khắp Thanh Sơn.',
       'Thợ rèn ở trấn Bạch Vân có thể rèn kiếm mạnh hơn.',
       'Đá quý khảm vào vũ khí sẽ tăng uy lực.',
       'Đồng Tuyết rất lạnh, coi chừng Người tuyết.',
       'Nghe nói Ma Vương trú trong Ma Động phía đông.',
       'Mua bình thuốc trước khi ra khỏi làng nhé!']

# ---------------------------------------------------------------- sprites
UI_DRAWN = (0, 1, 3, 4, 7, 10)   # ui, icons, lock overlay, menu background, loading bar, status marks
def ui_sprites():
    ui, n = [[] for _ in range(82)], 82
    # Screen frames 1..11, 15, 51 (drawn at (120, 160), and by drawTitle at (120, 12)) stay empty: the
    # menu background is effectSprite (ui 4) action 7, which every menu screen paints first at (0, 0).
    ui[12] = rect(GO, -6, -3, 12, 6); ui[13] = outline(GO, -2, -2, 28, 28)
    ui[14] = box(-70, -28, 140, 60); ui[16] = box(-55, -12, 110, 24); ui[17] = rect(RD, -4, -4, 8, 8)
    ui[25] = ui[26] = rect(GO, -6, -3, 12, 6); ui[28] = rect(GR, 0, 0, 6, 6)
    ui[29] = rect(GR, 0, -8, 6, 6); ui[30] = rect(RD, 0, -8, 6, 6)
    for L in range(4): ui[31 + L] = [p for i in range(L) for p in rect(GO, i * 5, 0, 4, 4)]
    ui[46] = box(-9, -12, 18, 12, GR); ui[47] = box(-9, -12, 18, 12, RD); ui[48] = box(-42, -24, 120, 48, NV)
    ui[53] = ui[54] = rect(GO, -4, -6, 8, 12); ui[56] = outline(DK, 0, 0, 24, 24)
    icon = {k: (RD if k < 3 else BL if k < 6 else BR if k < 18 else CY if k in (18, 20, 22) else OR if k < 24 else
                WH if k == 24 else GR if k < 28 else GO if k < 31 else PU if k < 37 else NV if k < 42 else LT)
            for k in range(52)}
    icon.update({52 + i: OR if i < 2 else CY if i in (4, 5) else GR for i in range(12)})
    icon.update({65 + i: BL for i in range(13)}); icon.update({78: GO, 79: RD, 80: GR, 81: BL})
    icons = [rect(DK, 0, 0, 24, 24) + rect(icon[k], 1, 1, 22, 22) + rect(WH, 4, 4, 4, 4) if k in icon else [] for k in range(n)]
    status = [rect(c, -3, -6 - 2 * j, 6, 6) if a != 1 else outline(CY, -14 - j, -36 - j, 28 + 2 * j, 36 + j, 1)
              for a, c in enumerate((GY, CY, RD, BL, GR)) for j in (0, 1)]
    banner = [rect(GO, -91, 112, 182, 8), outline(DK, -93, 110, 186, 12, 1), rect(RD, -3, -6, 6, 6), rect(OR, -3, -7, 6, 6)]
    plain = [[(0, 3)] * 3] * 8                                     # 8 actions of 3 empty-frame steps
    secs = []
    for i in range(12):
        fr = dict(zip(UI_DRAWN, (ui, icons, [rect(SH, 0, 0, 27, 27)], [[], screen(0, 0)], banner, status))).get(i, [])
        fr = fr + [[] for _ in range(n - len(fr))]
        acts = {4: plain[:7] + [[(1, 3)]], 7: [[(2, 2), (3, 2)]] + plain[1:],
                10: [[(2 * a, 2), (2 * a + 1, 2)] for a in range(5)] + plain[5:]}.get(i, plain)
        secs.append(sprite(fr, [[] for _ in fr], acts))
    return pack(*secs)

def cover_sprites():
    fr = [[] for _ in range(67)]
    for k in range(4): fr[k] = screen(-120, -160) + outline(GO, -120, -160, 240, 320, 3) + box(-100, -120, 200, 50, BR) + rect(GO, -96 + k * 48, -116, 4, 42)
    for k, (x, y) in enumerate([(-80, -40), (60, -10), (-30, 40), (90, 60)]): fr[4 + k] = rect(WH, x, y, 2, 2)
    fr[65] = rect(GO, -80, -14, 6, 10) + rect(GO, 74, -14, 6, 10)
    fr[66] = rect(GO, -83, -14, 6, 10) + rect(GO, 77, -14, 6, 10)
    acts = [[(k, 3) for k in range(4)], [(4 + k, 3) for k in range(4)]]
    return pack(sprite(fr, [[] for _ in fr], acts), sprite([[]] * 67, [[]] * 67, acts))   # 1: unused, blank

BODY = [-10, -40, 20, 40]          # hitbox body box; feet at the sprite position
def hero_sprite():
    # frames: 0 stand, 1-2 walk, 3 hurt, 4 fallen, 5 wind-up (blade raised), 6-8 strikes (+ attack box)
    # actions: 0 stand, 1 walk, 2 hurt, 3 idle/preview, 4 die, 5..15 attack moves
    b = lambda dx=-10, dy=-40, h=40: (0, 0, 20, h, dx, dy)
    fr = [[b()], [b(dy=-42)], [b(dx=-9)], [b(dx=-13)], [b(dy=-20, h=20)],
          [b(), (20, 8, 4, 24, -14, -46)], [b(), (20, 0, 24, 4, 8, -26)],
          [b(dx=-8), (20, 0, 24, 4, 14, -24)], [b(), (20, 0, 24, 4, 6, -12)]]
    hits = [BODY] * 6 + [BODY + [8, -34, 32, 20], BODY + [10, -34, 40, 20], BODY + [6, -24, 32, 24]]
    moves = [[(5, 2), (6, 2), (0, 1)], [(5, 1), (7, 3), (0, 1)], [(5, 2), (8, 2), (0, 1)], [(5, 1), (6, 2), (5, 1), (7, 2)],
             [(5, 2), (7, 2), (8, 2)], [(5, 1), (8, 2), (6, 2)], [(6, 2), (7, 2), (0, 1)], [(5, 2), (6, 1), (8, 1), (7, 2)],
             [(5, 3), (7, 3)], [(5, 1), (6, 1), (7, 1), (8, 1)], [(5, 2), (8, 3), (0, 2)]]
    acts = [[(0, 4)], [(1, 2), (0, 2), (2, 2), (0, 2)], [(3, 4)], [(0, 8), (1, 8)], [(3, 3), (4, 12)]] + moves
    return sprite(fr, hits, acts)

def monster_sprite(m):
    # frames: 0 stand, 1 step, 2 wind-up, 3 strike (+ attack box), 4 hurt, 5 dying
    # actions: 0 stand, 1 walk, 2 attack, 3 hurt, 4 die
    w, h, rng, x = m[2], m[3], m[11][1], -(m[2] // 2)
    fr = [[(0, 0, w, h, x, -h)], [(0, 0, w, h, x, -h - 2)], [(0, 0, w, h, x - 3, -h)], [(0, 0, w, h, x + 4, -h)],
          [(0, 0, w, h, x - 4, -h + 1)], [(0, 0, w, h // 2, x, -h // 2)]]
    body = [x, -h, w, h]
    hits = [body] * 3 + [body + [-x, -h * 3 // 4, rng, h // 2]] + [body] * 2
    return sprite(fr, hits, [[(0, 6)], [(1, 3), (0, 3)], [(2, 4), (3, 3), (0, 2)], [(4, 4)], [(4, 3), (5, 8)]])

def role_files():
    empty = sprite([[]], [[]], [[(0, 1)]])
    write('/data/role/sprites', pack(hero_sprite(), *[empty] * 9, *[monster_sprite(m) for m in MONSTERS]))
    write('/data/role/0.png', image(44, 40, [(0, 10, 20, 30, BL), (4, 0, 12, 10, SK), (10, 3, 3, 3, DK),
                                             (0, 24, 20, 3, BR), (20, 0, 24, 4, WH), (20, 8, 4, 24, GY)]))
    for i in range(1, 10): write('/data/role/%d.png' % i, image(1, 1))
    for k, m in enumerate(MONSTERS):
        w, h = m[2], m[3]
        write('/data/role/%d.png' % (10 + k), image(w, h, [(0, 0, w, h, m[1]), (w - 7, 3, 4, 4, WH), (w - 5, 4, 2, 2, DK)]))

def midi():
    # format 0, 1 track, 96 ticks/beat; the track waits 1536 ticks (~8 s) then ends: silent
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + b'\x8c\x00\xff\x2f\x00'

def main():
    write('/2.dat', data_pack())
    for name, v in [('text', TEXT), ('help', [HELP]), ('about', [ABOUT]), ('tips', TIPS),
                    ('cityname', [c[0] for c in CITIES]), ('monname', [m[0] for m in MONSTERS]), ('npc', NPC)]:
        write('/' + name, pack(STR(v)) if name != 'npc' else
              pack(STR(v), STR([n for n, _ in PEOPLE]), BT([[v - 256 if v > 127 else v for v in r] for _, r in PEOPLE])))
    write('/data/ui/sprites', ui_sprites())
    for i in range(12): write('/data/ui/%d.png' % i, sheet(BG) if i in UI_DRAWN else image(1, 1))
    write('/data/cover/sprites', cover_sprites())
    write('/data/cover/0.png', sheet(NV)); write('/data/cover/1.png', image(1, 1))
    role_files()
    write('/data/ui/cwa.png', card(200, 40, BR, GO)); write('/data/ui/head.png', card(12, 12, BL))
    write('/data/ui/aim.png', card(12, 12, RD)); write('/data/ui/soul.png', card(12, 12, PU))
    for i, c in enumerate((BL, RD, GR, PU, GO, GY)):
        write('/data/head/%d.png' % i, image(60, 80, [(0, 30, 60, 50, c), (15, 0, 30, 32, SK), (22, 12, 4, 4, DK), (34, 12, 4, 4, DK)]))
    logo = card(120, 60, WH, OR)
    write('/logo/logo.png', logo); write('/logo/logo.dat', b'\x01' + logo)
    write('/logo/monternet.png', card(120, 40, WH, GR)); write('/logo/slogan.png', card(160, 20, GR, GR))
    for i, c in enumerate((RD, BL, GR, RD, GY, GY, GY, GO, GO, GO, OR, OR, WH)):    # 0..2 promo banners
        write('/tuijian/%d.png' % i, card(200, 100, c) if i < 3 else card(40, 40, c))
    for i in range(4): write('/sound/%d.mid' % i, midi())
    print('%d files written under %s' % (len(WRITTEN), os.path.normpath(ROOT)))

if __name__ == '__main__':
    main()
