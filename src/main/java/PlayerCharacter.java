/*
 * Holds the player's stats, bag, equipment, skills, buffs and quests in static fields, so each new
 * instance picks up the same progress, while the instance handles input, movement, animation and
 * drawing each frame. createPlayer builds an instance, registers it with Toast and calls
 * loadPlayerData, which reads mcConfig and expTable, so loadMcConfig and loadExpTable must have
 * run first. The bag is one flat int array of item-id/count pairs that every add, remove, use and
 * save path walks two ints at a time. handleAction turns key input and incoming hits into state
 * changes through setState, and update advances that state, moves the player and checks for a
 * level-up. refresh writes a binary save record that loadSaveData reads back field by field, so
 * the two must change together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class PlayerCharacter extends Actor implements Updatable {

	// 经验表
	private static Hashtable expTable;
	/**
	 * Set once the level goes past the last usable exp table row; while it is true, addExp
	 * discards gains and canLevelUp reports false.
	 */
	private static boolean maxLevelReached = false;
	/**
	 * Derived stats: refreshStats sets each one to its base value plus the bonus of the three
	 * equipped items. hp and mp are the current values, which setCurHp and setCurMp clamp to the
	 * same base-plus-equipment maximum.
	 */
	static int maxHp = 0;
	static int maxMp = 0;
	static int hp = 0;
	static int mp = 0;
	static int attack = 0;
	static int defense = 0;
	static int critical = 0;
	static int accuracy = 0;
	static int evasion = 0;
	static int resistance = 0;
	/**
	 * Base stats come from mcConfig on the first loadPlayerData, are then replaced by the save
	 * record, and grow in onLevelUp; refreshStats adds equipment bonuses on top of them.
	 */
	static int baseHp = 0;
	static int baseMp = 0;
	static int baseAttack = 0;
	static int baseDefense = 0;
	static int baseCritical = 0;
	static int baseAccuracy = 0;
	static int baseEvasion = 0;
	static int baseResistance = 0;
	/**
	 * Kept between 0 and 9999999 by addGold; the other paths that spend gold first check the
	 * amount with hasGold or a direct comparison.
	 */
	static int gold = 0;
	static int level = 1;
	/**
	 * Total exp, compared directly with the table thresholds; addExp stores 200 times the amount
	 * it is given.
	 */
	static int exp = 0;
	/**
	 * nextLevelExp is the exp total of the table row for level + 1, and levelStartExp that of the
	 * current level's row (0 at level 1); applyDeathPenalty only takes exp earned above
	 * levelStartExp.
	 */
	static int nextLevelExp = 0;
	static int levelStartExp = 0;
	/**
	 * Four rows of {skill id, skill level}. An id of 0 marks an empty row; equipSkill fills the
	 * first empty row and the save record stores all four rows.
	 */
	static int[][] skillSlots = new int[4][2];
	/**
	 * Slot i holds Buff.create(i + 1) once loadBuffs has run. Slots are read by fixed index: 0
	 * scales movement speed, 1 and 3 block input and movement, 4 adds an exp bonus, and 5 turns on
	 * automatic potion use.
	 */
	private static Buff[] buffSlots = new Buff[7];
	int targetShopId = 0;
	/**
	 * 96 ints, which is 48 id/count pairs; the save record holds exactly 48 pairs.
	 */
	private static int bagCapacity = 96;
	static int[] bagSlots = new int[bagCapacity];
	/**
	 * Set when addItemChecked refuses an item for lack of room; compactBag clears it as soon as it
	 * sees any empty pair.
	 */
	static boolean bagFullFlag = false;
	private static int extraSlots = 0;
	private static int bagRows;
	private static int bagSize;
	/**
	 * bagLength is the number of ints in use. With extraSlots at 0 this gives 8 rows, 8 × 6 = 48
	 * slots and 48 × 2 = 96 ints, the same as bagCapacity.
	 */
	private static int bagLength = (bagSize = (bagRows = 8 + extraSlots) * 6) << 1;
	/**
	 * Number of occupied pairs; insertItem adds one when it starts a new pair, and removeItem and
	 * dropItem subtract one when a pair empties.
	 */
	static int itemKinds;
	/**
	 * Item ids worn as weapon [0], armour [1] and accessory [2]. unequipSlot writes -1 while a new
	 * item is placed, and getItemStats gives no bonus for any id of 0 or less.
	 */
	private static int[] equipSlots = new int[3];
	/**
	 * Slot levels run from 0 to 5. An item can be worn when its id is at most level × 10 above the
	 * start of its range, and checkEquipLevel only accepts an upgrade to exactly one level higher.
	 */
	private static int weaponSlotLevel = 0;
	private static int armorSlotLevel = 0;
	private static int accessorySlotLevel = 0;
	/**
	 * Counts of bag pairs by id range: below 100 consumable, 100s armour, 200s weapon, 300s
	 * accessory. They change together with itemKinds whenever a pair is started or emptied.
	 */
	static int weaponCount;
	static int armorCount;
	static int accessoryCount;
	static int consumableCount;
	private boolean pendingDialog = false;
	private boolean pendingTrade = false;
	/**
	 * Four on-screen message lines used as a queue: addMessage appends or scrolls, and
	 * updateMessages drops the top line every 1200 ms.
	 */
	static String[] messageBuffer = new String[4];
	/**
	 * tipId is the tip number passed to Toast.show and, in several places, the Resources string
	 * index given to addMessage; tipDuration is the display time passed along with it.
	 */
	private int tipId = 0;
	private int tipDuration = 1000;
	public boolean silentSave = false;
	/**
	 * While this is 1, the standing state calls Checker.refresh on every input pass.
	 */
	static int controlMode = 1;
	/**
	 * Set by requestSkillReset. The next standing-state input pass clears it and refreshes Checker
	 * instead of handling that frame's keys; while it is set, attack chaining in state 3 does not
	 * happen.
	 */
	private static boolean resetRequested = false;
	/**
	 * Rewritten on every update as a square of side 2 × bodyRadius centred on the screen position;
	 * getBounds returns this one shared array.
	 */
	private static int[] bounds = new int[4];
	private static int bodyRadius = 0;
	/**
	 * setState compares these with the new direction, animation and facing, so speeds reset only
	 * when something changed and setAnimation only runs when the animation or facing differs.
	 */
	private int lastDirection = 0;
	private int lastAnimation = 0;
	private int lastFace = 0;
	/**
	 * Filled once by loadMcConfig. Indices 0 to 7 are base stats and 12 is the body radius.
	 * Indices 13 to 17 hold one value per attack stage, which getAttackStage reads as a start
	 * frame and setState passes to animIndex.
	 */
	private static MenuData mcConfig;
	/**
	 * loadPlayerData reads base stats from mcConfig only while needInit is true, and reads the
	 * save only while needLoad is true. It clears both flags; setNeedInit and setNeedLoad set them
	 * again.
	 */
	private static boolean needInit = true;
	private static boolean needLoad = true;
	/**
	 * itemFound is the result of the most recent removal; itemRemoved tells compactBag that a pair
	 * was emptied and there is a gap to close.
	 */
	private static boolean itemFound = false;
	private static boolean itemRemoved = false;
	/**
	 * minSkillCost is the smallest per-level MP cost among equipped skills, with 0 meaning none
	 * yet. lastSkillCost is the MP cost of the last cast attempt, and autoUsePotions drinks MP
	 * potions until mp reaches it.
	 */
	private static int minSkillCost = 0;
	private static int lastSkillCost = 0;
	/**
	 * Cached skill counts, where 0 means "recount". equipSkill resets both to 0 when it changes
	 * the skill rows.
	 */
	private int equippedSkillCount = 0;
	private int knownSkillCount = 0;
	/**
	 * Time of the last buff tick; updateBuffs runs the buffs at most once per 1000 ms.
	 */
	private long lastBuffTick = 0L;
	/**
	 * Set by takeDamage when a living player takes real damage; update spawns the hit effect once
	 * and clears it.
	 */
	private boolean wasHit = false;
	/**
	 * speedX and speedY are magnitudes from 0 to 26 set by setState. moveIntentX and moveIntentY
	 * hold -1 or 1 and give move the sign on each axis.
	 */
	private int speedX;
	private int speedY;
	private int moveIntentX;
	private int moveIntentY;
	/**
	 * Time of the last successful cast; the cooldown test and getIdleTime both measure from it.
	 */
	private long lastSkillTime;
	/**
	 * Stamped when setState enters state 5; the death menu opens once more than 1000 ms have
	 * passed since then.
	 */
	private long deathTime;
	/**
	 * Damage from the latest hit; update resets it to 0 each frame, and render shakes the sprite
	 * while it is non-zero.
	 */
	private int lastDamage;
	private static boolean paused = false;
	/**
	 * Recomputed by updateNearest on every update; skills with target mode 0 or 4 need it to be
	 * set.
	 */
	private Npc nearestNpc;
	private long messageTime;
	private long messageClock;
	private TileImage shadowSheet;
	private SpriteLayer effectLayer;
	/**
	 * Carries the id that unequipSlot took off, so equipItem can put it back in the bag.
	 */
	private static int unequippedItem = 0;
	/**
	 * runEventCommand sets cutscenePlaying. While cutsceneWaiting is true, update only counts
	 * cutsceneDelay down by one per call and then clears both flags, skipping all other work.
	 */
	boolean cutscenePlaying = false;
	boolean cutsceneWaiting = false;
	int cutsceneDelay = 0;
	/**
	 * The skill cast from the standing state; update releases it once the skill animation has
	 * ended and the skill no longer reports holding.
	 */
	private Skill skillTask;
	/**
	 * comboCount counts hits added through addCombo, comboEffect is the on-screen counter shown
	 * from two hits on, and comboLevel is the bonus percentage derived from the count.
	 */
	private int comboCount;
	private Effect comboEffect;
	private int comboLevel;
	/**
	 * The NPC last reached with the attack key from the standing state; its quest list and shop id
	 * decide which menu opens.
	 */
	public MonsterCharacter targetNpc;
	/**
	 * quests holds up to six quest ids as Integers, questTexts maps each id to its HUD line, and
	 * questMessages is a four-line queue of accept and complete notices.
	 */
	private static Vector quests;
	private static Hashtable questTexts;
	public static String[] questMessages;
	private static long questMessageTime = 0L;

	/**
	 * Registers the new instance with Toast before loading its data. loadPlayerData dereferences
	 * mcConfig and expTable, so both loaders must have run first.
	 */
	public static Actor createPlayer(int index, int[] data) {
		PlayerCharacter player = new PlayerCharacter();
		player.init(0, data);
		Toast.addActor(player, 0);
		player.loadPlayerData();
		return player;
	}

	/**
	 * This runs once; later calls return while mcConfig is set. DEFINE values come first and
	 * ATTACK values follow in one 18-entry array, so together they must not exceed 18 or arraycopy
	 * throws. Index 12 is the body radius, and 13 to 17 are the attack stages.
	 */
	public static void loadMcConfig() {
		if (mcConfig != null) {
			return;
		}
		mcConfig = MenuData.obtain();
		ResourceStore store = ResourceStore.getInstance();
		Hashtable table = store.getSection("MC");
		int[] values = new int[18];
		int[] defines = ResourceStore.parseInts((String) table.get("DEFINE"), 0, ",", 0);
		int[] attacks = ResourceStore.parseInts((String) table.get("ATTACK"), 0, ",", 0);
		System.arraycopy(defines, 0, values, 0, defines.length);
		System.arraycopy(attacks, 0, values, defines.length, attacks.length);
		mcConfig.setValues(values);
		store.release("MC");
	}

	/**
	 * Builds expTable once. Each LVn row is keyed by its first value; onLevelUp reads indices 2 to
	 * 9 as stat gains and the threshold methods read index 1 as that level's exp total.
	 */
	public static void loadExpTable() {
		if (expTable == null) {
			expTable = new Hashtable();
			ResourceStore store = ResourceStore.getInstance();
			Hashtable table = store.getSection("EXP");
			// With no EXP section the table stays empty but not null, so later calls skip loading;
			// isMaxLevel then compares the level with 0 - 1 = -1 and reports true.
			if (table == null) {
				return;
			}

			// LVC gives the row count; for example "3" reads rows LV1, LV2 and LV3.
			int count = Integer.parseInt((String) table.get("LVC"));
			for (int i = 0; i < count; i++) {
				int[] entry = ResourceStore.parseInts((String) table.get(new StringBuffer().append("LV").append(i + 1).toString()), 0, ",", 0);
				expTable.put(new Integer(entry[0]), entry);
			}

			store.release("EXP");
		}
	}

	/**
	 * Returns null when no row has this level as its key; the callers index the result without
	 * checking.
	 */
	private static int[] getExpEntry(int id) {
		return (int[]) expTable.get(new Integer(id));
	}

	public final void loadPlayerData() {
		// Runs once per needInit cycle. Note the order of the mcConfig columns: evasion is 5,
		// resistance 6 and accuracy 7, matching the stat array layout of getItemStats.
		if (needInit) {
			needInit = false;
			baseHp = mcConfig.values[0];
			baseMp = mcConfig.values[1];
			baseAttack = mcConfig.values[2];
			baseDefense = mcConfig.values[3];
			baseCritical = mcConfig.values[4];
			baseAccuracy = mcConfig.values[7];
			baseEvasion = mcConfig.values[5];
			baseResistance = mcConfig.values[6];
			bodyRadius = mcConfig.values[12];
		}

		// QuestManager is pointed at the newest instance, so quest callbacks reach the player that
		// was loaded last.
		QuestManager.player = this;
		if (quests == null) {
			quests = new Vector();
		}

		// Must come before loadSaveData, because restoring buffs reads the type of every buff slot
		// and would fail on a null slot.
		loadBuffs();

		if (needLoad) {
			loadSaveData();
			needLoad = false;
			// Only scene type 0 starts at full HP and MP; elsewhere the static hp and mp keep
			// whatever values they already had.
			if (GameState.sceneType == 0) {
				fillHpMp();
			}
		}

		// Stats are recomputed before the exp thresholds so that both reflect the loaded level and
		// equipment; the motion fields and state are then reset so the new instance starts
		// standing still.
		refreshStats();
		updateExpNeeded(level);
		loadCurLevelExp(level);
		lastDirection = 0;
		lastAnimation = 0;
		lastFace = 0;
		deathTime = 0L;
		lastSkillTime = 0L;
		speedX = 0;
		speedY = 0;
		moveIntentX = 0;
		moveIntentY = 0;
		skillTask = null;
		setState(0);
	}

	/**
	 * Recomputes rows, slots and int length from extraSlots, in the same way as the field
	 * initialiser.
	 */
	private static void updateSlotLimits() {
		bagLength = (bagSize = (bagRows = 8 + extraSlots) * 6) << 1;
	}

	public static int getBagRows() {
		return bagRows;
	}

	public static int getExtraSlots() {
		return extraSlots;
	}

	/**
	 * Each stat is base plus the summed bonus of the three equipped items, using the stat layout 0
	 * hp, 1 mp, 2 attack, 3 defense, 4 critical, 5 evasion, 6 resistance, 7 accuracy.
	 */
	private void refreshStats() {
		maxHp = baseHp + sumEquipStats()[0];
		maxMp = baseMp + sumEquipStats()[1];
		defense = baseDefense + sumEquipStats()[3];
		attack = baseAttack + sumEquipStats()[2];
		critical = baseCritical + sumEquipStats()[4];
		evasion = baseEvasion + sumEquipStats()[5];
		accuracy = baseAccuracy + sumEquipStats()[7];
		resistance = baseResistance + sumEquipStats()[6];
	}

	/**
	 * Computes the maximum directly rather than reading maxHp and maxMp, so it does not depend on
	 * refreshStats having run.
	 */
	public final void fillHpMp() {
		setCurHp(baseHp + sumEquipStats()[0]);
		setCurMp(baseMp + sumEquipStats()[1]);
	}

	/**
	 * Potion effect: item data columns 10 and 11 are added to the current hp and mp through the
	 * clamping setters, and columns 3 to 9 are added to the derived stats. refreshStats overwrites
	 * those derived stats the next time it runs.
	 */
	private void addItemStats(int id, boolean apply) {
		if (id > 0) {
			this.setCurHp(hp + Checker.getItemData(id)[10]);
			this.setCurMp(mp + Checker.getItemData(id)[11]);
			attack += Checker.getItemData(id)[3];
			defense += Checker.getItemData(id)[4];
			critical += Checker.getItemData(id)[5];
			evasion += Checker.getItemData(id)[7];
			accuracy += Checker.getItemData(id)[6];
			resistance += Checker.getItemData(id)[9];
		}
	}

	/**
	 * Rearranges an item's data columns into the eight-entry stat layout; for example, column 10
	 * (HP) goes to index 0. An id of 0 or less, such as an empty or -1 slot, gives all zeros.
	 */
	private static int[] getItemStats(int id) {
		int[] ret = new int[8];

		if (id <= 0) {
			return ret;
		}

		ret[0] = Checker.getItemData(id)[10];
		ret[1] = Checker.getItemData(id)[11];
		ret[2] = Checker.getItemData(id)[3];
		ret[3] = Checker.getItemData(id)[4];
		ret[4] = Checker.getItemData(id)[5];
		ret[5] = Checker.getItemData(id)[7];
		ret[7] = Checker.getItemData(id)[6];
		ret[6] = Checker.getItemData(id)[9];
		return ret;
	}

	/**
	 * Sums the stat arrays of the weapon, armour and accessory slots, one index at a time.
	 */
	private int[] sumEquipStats() {
		int[] ret = new int[8];
		for (int i = 0; i < 8; i++) {
			ret[i] = getItemStats(getWeaponSlot(0))[i]
						+ getItemStats(getArmorSlot(0))[i]
						+ getItemStats(getAccessorySlot(0))[i];
		}
		return ret;
	}

	public static void setNeedInit(boolean flag) {
		needInit = flag;
	}

	public static void setNeedLoad(boolean flag) {
		needLoad = flag;
	}

	/**
	 * Reads the record that refresh writes, after its three-byte header. With no save it falls
	 * back to the starting gold, equipment and skills below.
	 */
	private void loadSaveData() {
		byte[] buffer = SaveManager.load();

		if (buffer != null) {
			SaveManager.open(buffer, 3);
			// The field order and widths (byte, int, short) must match refresh exactly, or every
			// later field is read from the wrong offset.
			level = SaveManager.readByte();
			exp = SaveManager.readInt();
			baseHp = SaveManager.readInt();
			baseMp = SaveManager.readInt();
			baseAttack = SaveManager.readShort();
			baseDefense = SaveManager.readShort();
			baseCritical = SaveManager.readByte();
			baseEvasion = SaveManager.readByte();
			baseResistance = SaveManager.readByte();
			baseAccuracy = SaveManager.readByte();
			gold = SaveManager.readInt();

			// Seven buff types are restored; activateBuff only switches on slots whose type
			// matches, so a saved 0 from an inactive slot changes nothing unless a slot has type
			// 0.
			for (int i = 0; i < 7; i++) {
				this.activateBuff(SaveManager.readByte());
			}

			// Four skill pairs. Empty rows are saved as 0/0 and fail equipSkill's level > 0 test;
			// because needLoad is still true here, restored skills show no "learned" tip.
			for (int i = 0; i < 4; i++) {
				this.equipSkill(SaveManager.readByte(), SaveManager.readByte());
			}

			byte extra = SaveManager.readByte();
			if (extra > 0 && extraSlots + extra <= 0) {
				extraSlots += extra;
				updateSlotLimits();
			}

			// The 48 pairs are re-added through addItemChecked, which rejects id 0 and amount 0.
			// Empty pairs are therefore skipped, stacks are packed again from the front, and held
			// items trigger applyItemBuff.
			for (int j = 0; j < 48; j++) {
				this.addItemChecked(SaveManager.readShort(), SaveManager.readByte());
			}

			// Slot levels go through setSlotLevel, so a value outside 0 to 5 is ignored.
			setSlotLevel(0, SaveManager.readByte());
			setSlotLevel(1, SaveManager.readByte());
			setSlotLevel(2, SaveManager.readByte());

			// Equipment is restored directly rather than through equipItem, so no level check or
			// bag change happens; loadPlayerData's refreshStats then applies the bonuses.
			equipSlots[0] = SaveManager.readShort();
			equipSlots[1] = SaveManager.readShort();
			equipSlots[2] = SaveManager.readShort();
			// Six quest id slots; unused ones were saved as 0.
			int[] savedQuests = new int[6];
			SaveManager.readInts(savedQuests, 0, savedQuests.length);

			if (quests != null && quests.size() > 0) {
				quests.removeAllElements();
			}

			// Quests that still exist are re-added without a notice. Any with status 2 or 3 are
			// moved to status 4 and saved.
			for (int i = 0; i < savedQuests.length; i++) {
				if (QuestManager.exists(savedQuests[i])) {
					this.addQuest(savedQuests[i], false);
					int id = savedQuests[i];
					int status = QuestManager.getValue(id, 2);
					if (status == 2 || status == 3) {
						QuestManager.setStatus(id, 4);
					}
					QuestManager.save();
				}
			}

			SaveManager.close();
			return;
		}

		// no save yet: starting values
		gold = 5000;
		// The starting items are the first id of the weapon, armour and accessory ranges, and slot
		// level 0 allows them because id minus range start is 0 ≤ 0 × 10.
		equipSlots[0] = 200;
		equipSlots[1] = 100;
		equipSlots[2] = 300;
		// Skills 1 to 4 start at level 1 in the four rows; equipSkill skips any id missing from
		// Skill.table.
		this.equipSkill(1, 1);
		this.equipSkill(2, 1);
		this.equipSkill(3, 1);
		this.equipSkill(4, 1);
		// Only when KeyInput reports flag 6 unlocked and Inventory holds entries 1 and 6 is item
		// 81 applied through useItem, which only activates its buff. Item 85 is granted in the
		// same way, once.
		if (KeyInput.isUnlocked(6) && Inventory.has(1) && Inventory.has(6)) {
			this.useItem(81, 1);
		}
		if (KeyInput.isUnlocked(7) && Inventory.has(1) && Inventory.has(7) && !hasItem(85)) {
			this.addItemChecked(85, 1);
		}
	}

	/**
	 * Clears the shared progress for a new game. Base stats, gold, buffs and saved data come back
	 * through loadPlayerData, which loads buffs every time and rereads base stats and the save
	 * while needInit and needLoad are true.
	 */
	public final void resetData() {
		hp = 0;
		mp = 0;
		attack = 0;
		defense = 0;
		critical = 0;
		accuracy = 0;
		evasion = 0;
		resistance = 0;
		level = 1;
		exp = 0;
		itemKinds = 0;
		skillSlots = new int[4][2];
		bagSlots = new int[bagCapacity];
		extraSlots = 0;
		updateSlotLimits();
		equipSlots = new int[3];
		weaponSlotLevel = 0;
		armorSlotLevel = 0;
		accessorySlotLevel = 0;
		buffSlots = new Buff[7];
		quests = null;
		questTexts = null;
		// With questTexts null, this blanks the HUD quest message.
		refreshQuestTexts();
	}

	/**
	 * Valid ids are 1 to 599; the loop steps two ints at a time, so only id positions are
	 * compared.
	 */
	public static boolean hasItem(int itemId) {
		if (itemId > 0 && itemId < 600) {
			for (int i = 0; i < bagLength; i++, i++) {
				if (bagSlots[i] == itemId) {
					return true;
				}
			}
		} else {
			new StringBuffer().append("\ufffd\ufffditem:").append(itemId).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		}
		return false;
	}

	/**
	 * Adds up the counts of every pair holding the id. The loop moves i onto the count int after a
	 * match and skips it otherwise, so each pass still lands on an id position. For example,
	 * [3,10, 3,4, ...] gives countItem(3) = 14.
	 */
	public final int countItem(int itemId) {
		int amount = 0;

		if (hasItem(itemId)) {
			for (int i = 0; i < bagLength; ++i) {
				if (bagSlots[i] == itemId) {
					amount += bagSlots[++i];
					continue;
				}

				++i;
			}
		}

		return amount;
	}

	/**
	 * Slot n is the pair at ints 2n and 2n + 1; for example slot 5 reads its count from index 11.
	 * Out-of-range slots return 0.
	 */
	public final int getSlotAmount(int slot) {
		int id = slot << 1;
		if (id >= 0 && id <= bagLength - 1 && isEvenSlot(id)) {
			return bagSlots[id + 1];
		} else {
			new StringBuffer().append("\ufffd\ufffditemIndex:").append(id).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
			return 0;
		}
	}

	/**
	 * Applies an item's effect amount times without touching the bag; buyItem uses it for
	 * instant-use purchases and loadSaveData for the starting grant of item 81.
	 */
	private void useItem(int id, int amount) {
		// Item 7 (Return) is refused in scene type 0 with tip 129; elsewhere it goes straight to
		// useReturnScroll, which charges its gold cost.
		if (id == 7) {    // Return
			if (GameState.sceneType == 0) {
				tipId = 129;
				Toast.show(3, tipId, tipDuration);
				return;
			}
			new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(id).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
			this.useReturnScroll();
			return;
		} else if (id >= 81 && id <= 81) {
			this.applyItemBuff(id);
			return;
		}

		int slotType = 0;
		int slotLevel = 0;
		int skillId = Checker.getItemValue(id, 14);

		// Upgrade items read the slot type (column 12) and target level (column 13) and must pass
		// checkEquipLevel before any effect is applied, so a refused upgrade costs nothing.
		if (id >= 11 && id <= 25) {        // Equipment slot upgrade
			slotType = Checker.getItemValue(id, 12);
			slotLevel = Checker.getItemValue(id, 13);
			if (!this.checkEquipLevel(slotType, slotLevel)) {
				return;
			}
		}

		// Column 14 names the skill an item raises. A skill that is missing or already at the
		// level-50 cap stops the use and shows tip 134.
		if (skillId > 0 && !this.isSkillUsable(skillId)) {
			new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd :").append(skillId).append("\ufffd\ufffd\ufffd\ufffd");
			silentSave = true;
			tipId = 134;
			Toast.show(3, tipId, tipDuration);
			return;
		}

		// The same effect dispatch as in useBagItem and useSlot, repeated for each unit bought; an
		// id that matches no branch does nothing.
		for (int i = 0; i < amount; ++i) {
			if (id > 0 && id <= 6) {        // Potion
				this.addItemStats(id, true);
				new StringBuffer().append("\u04a9\u01b7 Item :").append(id).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
			} else if (id >= 82 && id <= 83) {    // Exp item
				new StringBuffer().append("\ufffd\u023c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :").append(id)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				if (id == 82) {
					// Item 82 raises the level by one and item 83 by five; gainLevels caps the
					// result at the last table level.
					this.gainLevels(1);
				} else if (id == 83) {
					this.gainLevels(5);
				}
			} else if (id >= 91 && id <= 94) {    // Skill Book
				new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :").append(id)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				this.addSkillLevel(skillId, 1);
			} else if (id >= 11 && id <= 25) {    // Equipment slot upgrade
				new StringBuffer().append("\u05f0\ufffd\ufffd\ufffd\ufffd\u0368\ufffd\ufffd Item :").append(id)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				setSlotLevel(slotType, slotLevel);
			} else if (id == 7) {    // Return
				new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(id)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				this.useReturnScroll();
			} else if (id >= 8 && id <= 8) {    // Random drop
				new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd Item :").append(id)
						.append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				this.rollRandomDrop(id);
			}
		}
	}

	/**
	 * Same checks and effects as useItem for a single unit, except that one unit is first taken
	 * out of the bag through consumeItem, and the effect only runs if that removal succeeds.
	 */
	private void useBagItem(int itemId) {
		if (itemId == 7) {    // Return
			if (GameState.sceneType == 0) {
				tipId = 129;
				Toast.show(3, tipId, tipDuration);
				return;
			}
			new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(itemId).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
			this.useReturnScroll();
			return;
		}

		int slotType = 0;
		int slotLevel = 0;
		int skillId = Checker.getItemValue(itemId, 14);

		if (itemId >= 11 && itemId <= 25) {        // Equipment slot upgrade
			slotType = Checker.getItemValue(itemId, 12);
			slotLevel = Checker.getItemValue(itemId, 13);
			if (!this.checkEquipLevel(slotType, slotLevel)) {
				return;
			}
		}

		if (skillId > 0 && !this.isSkillUsable(skillId)) {
			new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd :").append(skillId).append("\ufffd\ufffd\ufffd\ufffd");
			silentSave = true;
			tipId = 134;
			Toast.show(3, tipId, tipDuration);
			return;
		}

		// consumeItem takes from the first stacks holding the id and posts the loss message before
		// the effect is applied.
		if (this.consumeItem(itemId, 1)) {
			if (itemId > 0 && itemId <= 6) {        // Potion
				this.addItemStats(itemId, true);
				new StringBuffer().append("\u04a9\u01b7 Item :").append(itemId).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
			} else if (itemId >= 82 && itemId <= 83) {    // Exp item
				new StringBuffer().append("\ufffd\u023c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				if (itemId == 82) {
					this.gainLevels(1);
				} else if (itemId == 83) {
					this.gainLevels(5);
				}
			} else if (itemId >= 91 && itemId <= 94) {    // Skill Book
				new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				this.addSkillLevel(skillId, 1);
			} else if (itemId >= 11 && itemId <= 25) {    // Equipment slot upgrade
				new StringBuffer().append("\u05f0\ufffd\ufffd\ufffd\ufffd\u0368\ufffd\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				setSlotLevel(slotType, slotLevel);
			} else if (itemId == 7) {    // Return
				new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				this.useReturnScroll();
			} else if (itemId >= 8 && itemId <= 8) {    // Random drop
				new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				this.rollRandomDrop(itemId);
			}
		}
	}

	/**
	 * Uses one unit from a given bag slot. Unlike useBagItem, it takes the unit from exactly that
	 * pair through dropItem.
	 */
	public final void useSlot(int slotIdx) {
		int itemIdx = slotIdx << 1;
		if (itemIdx >= 0 && itemIdx <= bagLength - 1 && isEvenSlot(itemIdx)) {

			int itemId = bagSlots[itemIdx];

			// isUsableItem shows tip 135 itself when it refuses.
			if (!this.isUsableItem(itemId)) {
				new StringBuffer().append("Item:").append(itemId).append("\ufffd\ufffd\ufffd\u0731\ufffd\u02b9\ufffd\ufffd");
				return;
			}

			if (itemId == 7) {	// Return
				if (GameState.sceneType == 0) {
					tipId = 129;
					Toast.show(3, tipId, tipDuration);
					return;
				}
				new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(itemId)
						.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				this.useReturnScroll();
				return;
			}

			int slotType = 0;
			int slotLevel = 0;
			int skillId = Checker.getItemValue(itemId, 14);

			if (itemId >= 11 && itemId <= 25) {          // Equipment slot upgrade
				slotType = Checker.getItemValue(itemId, 12);
				slotLevel = Checker.getItemValue(itemId, 13);
				if (!this.checkEquipLevel(slotType, slotLevel)) {
					return;
				}
			}

			if (skillId > 0 && !this.isSkillUsable(skillId)) {
				new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd :").append(skillId).append("\ufffd\ufffd\ufffd\ufffd");
				silentSave = true;
				tipId = 134;
				Toast.show(3, tipId, tipDuration);
				return;
			}

			// dropItem fails when the pair holds fewer than one unit, and then no effect is
			// applied.
			if (this.dropItem(itemIdx, 1)) {
				if (itemId > 0 && itemId <= 6) {        // Potion
					this.addItemStats(itemId, true);
					new StringBuffer().append("\u04a9\u01b7 Item :").append(itemId).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
				} else if (itemId >= 82 && itemId <= 83) {    // Exp item
					new StringBuffer().append("\ufffd\u023c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :")
							.append(itemId).append("\ufffd\ufffd\u02b9\ufffd\ufffd");
					if (itemId == 82) {
						this.gainLevels(1);
					} else if (itemId == 83) {
						this.gainLevels(5);
					}
				} else if (itemId >= 91 && itemId <= 94) {    // Skill Book
					new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd Item :").append(itemId)
							.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
					this.addSkillLevel(skillId, 1);
				} else if (itemId >= 11 && itemId <= 25) {    // Equipment slot upgrade
					new StringBuffer().append("\u05f0\ufffd\ufffd\ufffd\ufffd\u0368\ufffd\ufffd Item :").append(itemId)
							.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
					setSlotLevel(slotType, slotLevel);
				} else if (itemId == 7) {    // Return
					new StringBuffer().append("\ufffd\u0633\ufffd Item :").append(itemId)
							.append("\ufffd\ufffd\u02b9\ufffd\ufffd");
					this.useReturnScroll();
				} else if (itemId >= 8 && itemId <= 8) {    // Random drop
					new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd Item :").append(itemId)
							.append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					this.rollRandomDrop(itemId);
				}
			}
		} else {
			new StringBuffer().append("\ufffd\ufffditemIndex:").append(itemIdx).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		}
	}

	/**
	 * Usable ids are 1 to 8, 11 to 25, 82 to 83 and 91 to 94. Item 81 is not in the list; its buff
	 * comes from holding it, through insertItem and applyItemBuff.
	 */
	private boolean isUsableItem(int itemId) {
		if (itemId > 0 && itemId <= 6		// Potion
			|| itemId >= 82 && itemId <= 83 // Exp item
			|| itemId >= 91 && itemId <= 94 // Skill Book
			|| itemId >= 11 && itemId <= 25 // Equipment slot upgrade
			|| itemId == 7                  // Return
			|| itemId >= 8 && itemId <= 8) {  // Random drop
			return true;
		} else {
			tipId = 135;
			Toast.show(3, tipId, tipDuration);
			return false;
		}
	}

	/**
	 * Picks a reward for item 8 from the drop table and gives it through giveItem, which drops the
	 * reward on the ground when the bag is full.
	 */
	private boolean rollRandomDrop(int id) {
		if (id >= 8 && id <= 8) {
			int itemId = 0;
			int chance1 = Checker.getDropValue(id, 9);
			int chance2 = Checker.getDropValue(id, 10);
			int chance3 = Checker.getDropValue(id, 11);
			int minId;
			int maxId;
			// Columns 9 to 11 are percentage bands used cumulatively. For example, with chances
			// 50, 30 and 15, a roll of 60 is not below 50 but is below 80, so the id range comes
			// from columns 3 and 4; a roll of 97 or more falls to columns 7 and 8.
			int rand = Display.random(0, 100);

			if (rand < chance1) {
				minId = Checker.getDropValue(id, 1);
				maxId = Checker.getDropValue(id, 2);
			} else if (rand < chance1 + chance2) {
				minId = Checker.getDropValue(id, 3);
				maxId = Checker.getDropValue(id, 4);
			} else if (rand < chance1 + chance2 + chance3) {
				minId = Checker.getDropValue(id, 5);
				maxId = Checker.getDropValue(id, 6);
			} else {
				minId = Checker.getDropValue(id, 7);
				maxId = Checker.getDropValue(id, 8);
			}

			// The band gives positions into Checker.dropItemIds; minId - 1 turns the lower bound
			// into a zero-based index. A position past the end leaves itemId at 0.
			int idx = Display.random(minId - 1, maxId);
			if (idx < Checker.dropItemIds.length) {
				itemId = Checker.dropItemIds[idx];
			}

			giveItem(itemId, 1);
			int itemNameId = Checker.getItemValue(itemId, 18);

			tipId = 108;
			tipDuration = 1000;
			StringBuffer sb = new StringBuffer();
			sb.append(Resources.getString(127));
			sb.append(Resources.getString(itemNameId));
			sb.append("\\11\\0").append(Resources.getString(128)).append("\n\\6").append(Resources.getString(206));
			showNotice(sb.toString(), tipDuration);
			// tipDuration stays at 500 for every later tip this player shows.
			tipDuration = 500;
			silentSave = true;
			GameState.refreshStatus();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Translates a slot into its id position (slot × 2) and checks for item 7.
	 */
	public static boolean isReturnScroll(int i) {
		int itemId = bagSlots[i << 1];
		if (itemId == 7) {
			return true;
		}
		return false;
	}

	/**
	 * The cost is column 17 of item 7 and is taken before the return dialog opens; without enough
	 * gold a sound plays when KeyInput flag 2 and Inventory entry 1 are present, and tip 100 shows
	 * otherwise.
	 */
	private void useReturnScroll() {
		int cost = Checker.getItemValue(7, 17);
		if (hasGold(cost)) {
			gold -= cost;
			this.addMessage(" ", 0);
			this.addMessage("\\0回城花金币：\\1" + cost, 10);
			// The view's panel is closed and released before dialog 15 opens; with no view the
			// method returns right after the gold has been taken.
			PlayerData view = GameState.world.getPlayerData();
			if (view == null) {
				return;
			}

			view.closePanel();
			Action.release(GameState.world.getPlayerData());
			Dialog.create(15).show();
			GameState.setSoftKeys(36, 29, true);
			return;
		}

		if (KeyInput.isUnlocked(2) && Inventory.has(1)) {
			GameState.playSound(2);
			return;
		}
		tipId = 100;
		Toast.show(3, tipId, tipDuration);
	}

	/**
	 * Sellability is checked first and shows tip 209. The price is data column 16 of the item, and
	 * gold is credited as price × amount only after dropItem has taken that many from the same
	 * pair.
	 */
	public final void sellItem(int slot, int amount) {
		int itemIdx = slot << 1;
		int itemId = bagSlots[itemIdx];
		boolean flag = Checker.isSellable(itemId);
		if (!flag) {
			this.tipId = 209;
			Toast.show(3, tipId, tipDuration);
		}

		if (!flag) {
			return;
		}

		if (itemIdx < 0 || itemIdx > bagLength - 1 || !isEvenSlot(itemIdx)) {
			new StringBuffer().append("\ufffd\ufffditemIndex:").append(itemIdx).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
			return;
		}

		int price = Checker.getItemData(bagSlots[itemIdx])[16];

		if (this.dropItem(itemIdx, amount)) {
			new StringBuffer().append("sell : ").append(bagSlots[itemIdx]);
			gold += price * amount;
		}
	}

	/**
	 * Adds the item with a gain message and saves quest state; if there is no room, the item is
	 * spawned as pickup 102 near the player instead.
	 */
	public final void giveItem(int itemId, int amount) {
		int[] dropPos;

		if (this.addItemChecked(itemId, amount)) {
			this.addMessage(new StringBuffer().append(Resources.getString(Checker.getItemData(itemId)[18])).append("\\1x").append(amount).toString(), 1);
			QuestManager.save();
		} else {
			// bag is full: drop the item next to the player
			dropPos = new int[3];
			// The pixel position is jittered by -5 to 5 and shifted left by 8 back into the units
			// posX and posY use, the same conversion move applies to its map margins.
			dropPos[0] = (Display.toPixel(this.posX) + Display.random(-5, 5)) << 8;
			dropPos[1] = (Display.toPixel(this.posY) + Display.random(-5, 5)) << 8;
			dropPos[2] = 0;
			Checker.spawn(102, dropPos, itemId, true);
		}
	}

	/**
	 * Picks up one unit of a ground item; returning false when the bag is full lets the caller
	 * leave the pickup on the ground.
	 */
	public final boolean applyEffect(Checker pickup) {
		if (this.addItemChecked(pickup.itemId, 1)) {
			this.addMessage(new StringBuffer().append(Resources.getString(
					Checker.getItemData(pickup.itemId)[18])).append("\\1x1").toString(),
					1);
			QuestManager.save();
			return true;
		} else {
			return false;
		}
	}

	public static int[] getBounds() {
		return bounds;
	}

	public static void requestSkillReset() {
		resetRequested = true;
	}

	/**
	 * Types 1, 2, 4 to 9 and 11 add a fixed prefix; 0, 3, 10, -1 and any other value add none.
	 */
	private void addMessage(String text, int messageType) {
		String prefix = "";
		switch (messageType) {
		case 0:
			prefix = "";
			break;
		case 1:
			prefix = "获得：";
			break;
		case 2:
			prefix = "失去：";
			break;
		case 4:
			prefix = "获得经验：\\3";
			break;
		case 5:
			prefix = "获得金钱：\\3";
			break;
		case 6:
			prefix = "失去经验：\\1";
			break;
		case 7:
			prefix = "失去金钱：\\1";
			break;
		case 8:
			prefix = "装备了：";
			break;
		case 9:
			prefix = "失去金钱：\\3";
			break;
		case 11:
			prefix = "你已经满级！";
			break;
		default:
			break;
		}

		// When the queue was empty, messageTime is stamped now so the first line stays up for the
		// full 1200 ms.
		if (messageBuffer[0] == null) {
			messageTime = Display.currentTime;
		}

		for (int i = 0; i < messageBuffer.length; ++i) {
			if (messageBuffer[i] == null) {
				messageBuffer[i] = (new StringBuffer().append(prefix)).append(text).toString();
				return;
			}
		}

		// With all four lines in use, every line moves up one; the oldest is lost and the new text
		// becomes the last line.
		for (int i = 0; i < messageBuffer.length; ++i) {
			if (i == messageBuffer.length - 1) {
				messageBuffer[i] = (new StringBuffer().append(prefix)).append(text).toString();
			} else {
				messageBuffer[i] = messageBuffer[i + 1];
			}
		}
	}

	/**
	 * Drops the top line once 1200 ms have passed since messageTime, and resets the clock to 0
	 * when the queue is empty.
	 */
	private void updateMessages() {
		if (messageBuffer[0] == null) {
			messageClock = 0L;
			return;
		}

		// On the first call after the queue fills, messageClock takes messageTime, so no time has
		// passed yet; on later calls it is the current time.
		if (messageClock == 0L) {
			messageClock = messageTime;
		} else {
			messageClock = Display.currentTime;
		}

		// For example, a line added at 5000 is removed on the first update at or after 6200, and
		// the next line then gets its own 1200 ms from that moment.
		if (messageClock - messageTime >= 1200L) {
			messageTime = messageClock;
			for (int i = 0; i < messageBuffer.length; ++i) {
				if (i == messageBuffer.length - 1) {
					messageBuffer[i] = null;
				} else {
					messageBuffer[i] = messageBuffer[i + 1];
				}
			}
		}

		messageClock = Display.currentTime;
	}

	private static void clearMessages() {
		if (messageBuffer == null) {
			return;
		}

		for (int i = 0; i < messageBuffer.length; ++i) {
			messageBuffer[i] = null;
		}
	}

	/**
	 * Counts the pairs the item could use, that is empty pairs (id 0 or less) and, for stackables,
	 * pairs already holding it. It then checks them against the number of stacks of 10 (or single
	 * slots for ids 100 and up) that the total would need.
	 */
	public static boolean canAddItem(int itemId, int amount) {
		boolean add = false;
		int maxUnitCount = 1;
		if (itemId < 100) {		// stackable item
			maxUnitCount = 10;
		}

		int num = 0;
		int count = amount;

		// Stackable pairs add their current count to the total, because a top-up may spill into
		// another pair.
		for (int i = 0; i < bagLength && i <= bagLength - 1; i++, i++) {
			if (bagSlots[i] == itemId) {
				if (maxUnitCount == 10) { // 单位item可以合并
					num++;
					count += bagSlots[i + 1];
				}
			} else if (bagSlots[i] <= 0) {    // 是空白格子
				num++;
			}
		}

		if (num > 0) {
			// Needed stacks is the total rounded up. For example, adding 7 potions beside a stack
			// of 6 gives 13, which needs 2 stacks; with no empty pair only 1 is usable and the add
			// is refused.
			int remainder = count % maxUnitCount;
			int needed = count / maxUnitCount;
			if (remainder > 0) {
				needed++;
			}

			if (num >= needed) {
				add = true;
			}
		}

		if (!add) {
			new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\u0436\ufffd\ufffd\ufffd\ufffd\ufffditemID:").append(itemId)
					.append(" num:").append(amount).append(" canUseGridCount:").append(num);
		}

		return add;
	}

	/**
	 * Only ids 1 to 599 with a positive amount are accepted. A full bag sets bagFullFlag and posts
	 * the text of tip 122 plus a blank line.
	 */
	private boolean addItemChecked(int itemId, int amount) {
		if (itemId > 0 && itemId < 600 && amount > 0) {
			if (canAddItem(itemId, amount)) {
				this.insertItem(itemId, amount);
				return true;
			}

			bagFullFlag = true;
			tipId = 122;
			addMessage(Resources.getString(tipId), 3);
			addMessage("", 0);
			return false;
		}
		new StringBuffer().append("\ufffd\ufffditem:").append(itemId).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		return false;
	}

	/**
	 * Walks the bag pair by pair. It tops up the first stack of the same id that is below its cap;
	 * otherwise the first pair whose count is 0 takes the item. Overflow beyond a full stack goes
	 * back through this method.
	 */
	private void insertItem(int itemId, int amount) {
		int maxUnitCount = 1;
		if (itemId < 100) {
			maxUnitCount = 10;
		}

		int i = 0;
		while (i < bagLength) {
			// Computed before the id test; it is only used when this pair either matches or is
			// empty.
			int count = bagSlots[i + 1] + amount;
			if (itemId == bagSlots[i] && bagSlots[i + 1] < maxUnitCount) {
				// For example, a stack of 8 plus 5 sets this pair to 10 and sends the remaining 3
				// to a new pair. This stops early when the last pair in the bag already holds
				// something.
				if (count > maxUnitCount) {
					if (bagSlots[bagLength - 1] > 0) {
						return;
					}
					bagSlots[i + 1] = maxUnitCount;
					insertItem(itemId, count - maxUnitCount);
				} else {
					bagSlots[i + 1] += amount;
				}
				new StringBuffer().append("3 \ufffd\u00f5\ufffd\ufffd\ufffditem:").append(itemId)
						.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(amount);
				// Holding item 81 is enough to switch on its buff, so every insert runs
				// applyItemBuff.
				applyItemBuff(itemId);
				break;
			}

			// Empty pairs are recognised by their count, because removals leave the id at -1 and
			// the count at 0.
			i++;
			if (bagSlots[i] != 0) {
				i++;
				continue;
			}

			bagSlots[i - 1] = itemId;
			if (count > maxUnitCount) {
				bagSlots[i] = maxUnitCount;
				insertItem(itemId, count - maxUnitCount);
				new StringBuffer().append("1  \ufffd\u00f5\ufffd\ufffd\ufffditem:").append(itemId)
						.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(maxUnitCount).append(" count:").append(count)
						.append(" packGridMax:").append(maxUnitCount);
			} else {
				bagSlots[i] += amount;
				new StringBuffer().append("2  \ufffd\u00f5\ufffd\ufffd\ufffditem:").append(itemId)
						.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(amount);
			}
			applyItemBuff(itemId);
			// Kind and category counters only grow when a new pair is started, never on a top-up.
			itemKinds++;

			if (itemId >= 0 && itemId < 100) {
				consumableCount++;
			} else if (itemId >= 100 && itemId < 200) {
				armorCount++;
			} else if (itemId >= 200 && itemId < 300) {
				weaponCount++;
			} else if (itemId >= 300 && itemId < 400) {
				accessoryCount++;
			}
			break;
		}

		// 物品在仓库中的排列和次序发生了变化
		QuestManager.bagChanged = true;
	}

	/**
	 * Slots 48 and above read as empty.
	 */
	public static int getSlotItemId(int slot) {
		int itemIdx = slot << 1;
		if (slot < 48) {
			return bagSlots[itemIdx];
		} else {
			return 0;
		}
	}

	/**
	 * Equips a skill into the first empty row only if Skill.table knows the id, the skill is not
	 * already present and the level is positive.
	 */
	private boolean equipSkill(int skillId, int level) {
		boolean flag = false;

		if (Skill.table.containsKey(new Integer(skillId))
				&& !hasSkill(skillId) && level > 0) {
			for (int i = 0; i < 4; ++i) {
				if (skillSlots[i][0] > 0) {
					continue;
				}
				skillSlots[i][0] = skillId;
				skillSlots[i][1] = level;
				// Tracks the smallest per-level cost (column 4) among equipped skills; 0 means
				// none recorded yet.
				int cost = Skill.getValue(skillId, 4);
				if (minSkillCost > cost || minSkillCost == 0) {
					minSkillCost = cost;
				}
				flag = true;
				break;
			}

			// Tip 132 only shows outside save loading, because loadPlayerData clears needLoad
			// after loadSaveData.
			if (flag && !needLoad) { // 学会技能
				tipId = 132;
				Toast.show(3, tipId, tipDuration);
			}

			equippedSkillCount = 0;
			knownSkillCount = 0;
			return flag;
		}
		return false;
	}

	/**
	 * Raises an equipped skill by one level. At the cap of 50 it stays at 50 and returns false,
	 * and a skill that is not equipped also returns false.
	 */
	private boolean addSkillLevel(int skillId, int delta) {
		boolean flag = false;
		if (skillSlots == null) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			if (skillSlots[i][0] == skillId) {
				skillSlots[i][1]++;
				if (skillSlots[i][1] > 50) { // skill level cap
					skillSlots[i][1] = 50;
					flag = false;
				} else {
					flag = true;
				}
				break;
			}
		}
		if (flag) {
			silentSave = true;
			tipId = 132;
			Toast.show(3, tipId, tipDuration);
		}
		return flag;
	}

	public static int getSkillLevel(int id) {
		if (skillSlots == null) {
			return 0;
		}
		for (int i = 0; i < 4; ++i) {
			if (skillSlots[i][0] == id) {
				return skillSlots[i][1];
			}
		}
		return 0;
	}

	/**
	 * True only when the skill is equipped and below level 50; whenever it returns false, the
	 * current tipId is shown.
	 */
	private boolean isSkillUsable(int skillId) {
		boolean isUsable = false;
		if (skillSlots == null) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			if (skillSlots[i][0] == skillId) {
				if (skillSlots[i][1] < 50) {
					isUsable = true;
				} else {
					tipId = 134;
					isUsable = false;
				}
				break;
			}
		}
		if (!isUsable) {
			Toast.show(3, tipId, tipDuration);
		}
		return isUsable;
	}

	private static boolean hasSkill(int skillId) {
		if (skillSlots == null) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			if (skillSlots[i][0] == skillId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cached count is reused while it is positive; with no skills at all the rows are
	 * recounted on every call.
	 */
	public final int getEquippedSkillCount() {
		if (equippedSkillCount > 0) {
			return equippedSkillCount;
		}
		int count = 0;
		for (int i = 0; i < skillSlots.length; ++i) {
			if (skillSlots[i][0] > 0) {
				++count;
			}
		}
		equippedSkillCount = count;
		return count;
	}

	/**
	 * Counts equipped skills whose id is between 1 and 99, cached in the same way as
	 * getEquippedSkillCount.
	 */
	public final int getLearnedSkillCount() {
		if (knownSkillCount > 0) {
			return knownSkillCount;
		}
		int count = 0;
		for (int i = 0; i < skillSlots.length; i++) {
			int skillId = skillSlots[i][0];
			if (skillId > 0 && skillId < 100) {
				++count;
			}
		}
		knownSkillCount = count;
		return count;
	}

	/**
	 * Returns the live row, so writes to it change skillSlots; an index of 4 or more gives null.
	 */
	public static int[] getSkillSlot(int idx) {
		if (idx < skillSlots.length) {
			return skillSlots[idx];
		}
		return null;
	}

	/**
	 * Creates only the missing slots, so buffs that already exist keep their state across new
	 * instances.
	 */
	private static void loadBuffs() {
		int length = buffSlots.length;
		for (int i = 0; i < length; ++i) {
			if (buffSlots[i] == null) {
				buffSlots[i] = Buff.create(i + 1);
			}
		}
	}

	/**
	 * Only item 81 has a buff to remove; the first slot whose type matches column 15 is switched
	 * off. It is called when the last unit of an item leaves the bag.
	 */
	private void removeItemBuff(int id) {
		if (id >= 81 && id <= 81) {
			int buffType = Checker.getItemValue(id, 15);
			if (!noBuffs()) {
				for (int i = 0; i < 7; i++) {
					if (buffSlots[i].type == buffType) {
						buffSlots[i].active = 0;
						return;
					}
				}
			}
		}
	}

	private void applyItemBuff(int itemId) {
		if (itemId >= 81 && itemId <= 81) {
			this.activateBuff(Checker.getItemValue(itemId, 15));
		}
	}

	/**
	 * Switches on every slot of this type that is not already active and gives it this player as
	 * owner if it has none. A slot that is already active is left as it is.
	 */
	private void activateBuff(int type) {
		for (int i = 0, length = buffSlots.length; i < length; ++i) {
			if (buffSlots[i].type == type) {
				if (buffSlots[i].active == 0) {
					new StringBuffer().append("buff:").append(type).append("\ufffd\ufffd\ufffd\ufffd");
					buffSlots[i].active = 1;
					if (buffSlots[i].owner == null) {
						buffSlots[i].owner = this;
					}
					buffSlots[i].activate();
				} else {
					new StringBuffer().append("buff:").append(type).append("\ufffd\ufffd\ufffd\ufffd\ufffd\u06a3\ufffd");
				}
			}
		}
	}

	/**
	 * Detaches the owner from every slot but leaves each slot's active flag unchanged.
	 */
	public static void clearBuffs() {
		for (int i = 0, length = buffSlots.length; i < length; ++i) {
			buffSlots[i].owner = null;
		}
	}

	/**
	 * Returns 0 for an inactive slot; refresh saves these values, so inactive buffs are stored as
	 * 0.
	 */
	public static int getBuffType(int idx) {
		if (idx < buffSlots.length && buffSlots[idx].active == 1) {
			return buffSlots[idx].type;
		}
		return 0;
	}

	/**
	 * True only when all seven slots are null; once loadBuffs has run it is false.
	 */
	private static boolean noBuffs() {
		for (int i = 0; i < 7; i++) {
			if (buffSlots[i] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * lastBuffTick only advances when the buffs actually tick, which does not happen while the
	 * player is dead.
	 */
	private void updateBuffs(long time) {
		if (time - lastBuffTick < 1000L) {
			return;
		}

		if (!noBuffs() && !this.isDead()) {
			lastBuffTick = time;
			for (int i = 0; i < 7; ++i) {
				if (buffSlots[i] != null) {
					buffSlots[i].update(time);
				}
			}
		}
	}

	/**
	 * Action type 0 is a per-frame input pass and type 100 an incoming hit area; a dead player
	 * handles neither.
	 */
	public final boolean handleAction(Action action) {
		if (this.isDead()) {
			return false;
		}

		switch (action.getType()) {
		case 0: {
			// frozen or stunned players ignore input
			if (buffSlots[1].active != 1 && buffSlots[3].active != 1) {
				// Direction masks: 0x404 and 0x900 move along Y with intent -1 and +1, and 0x1010
				// and 0x2040 move along X with intent -1 and +1. Each has two keys (1/8, 2/14,
				// 3/10, 4/12), and an earlier test wins.
				int direction = 0;
				if (Display.isKeyPressed(1) || Display.isKeyPressed(8)) {
					direction = 0x404;
				} else if (Display.isKeyPressed(2) || Display.isKeyPressed(14)) {
					direction = 0x900;
				} else if (Display.isKeyPressed(3) || Display.isKeyPressed(10)) {
					direction = 0x1010;
				} else if (Display.isKeyPressed(4) || Display.isKeyPressed(12)) {
					direction = 0x2040;
				}

				int intentPad = 0;
				if (Display.isKeyHeld(1) || Display.isKeyHeld(8)) {
					intentPad = 0x404;
				} else if (Display.isKeyHeld(2) || Display.isKeyHeld(14)) {
					intentPad = 0x900;
				} else if (Display.isKeyHeld(3) || Display.isKeyHeld(10)) {
					intentPad = 0x1010;
				} else if (Display.isKeyHeld(4) || Display.isKeyHeld(12)) {
					intentPad = 0x2040;
				}

				// a held key only counts when nothing was freshly pressed
				int heldDirection = direction == 0 ? intentPad : 0;

				// States: 0 standing, 1 running, 3 attacking, 4 knocked down, 5 dead, 6 casting.
				switch (this.state) {
				case 0: {        // Standing
					boolean done = false;

					// A pending reset uses up this pass: Checker is refreshed and no other key is
					// handled.
					if (resetRequested) {
						resetRequested = false;
						Checker.refresh();
						done = true;
					}

					if (controlMode == 1) {
						Checker.refresh();
					}

					if (!done) {
						// The attack key first looks for an overlapping NPC to talk to; the loop
						// stops at the first overlap that opens something or fits none of the
						// cases.
						if (isAttackPressed()) {
							for (int i = 0; i < Toast.npcCount; ++i) {
								MonsterCharacter monster = (MonsterCharacter) Toast.npcs[i];
								// NPCs of kind 7 are skipped, and kind 99 opens menu 4 directly.
								if (monster.isVisible() && monster.kind != 7) {
									if (Display.intersects(Display.toPixel(monster.posX) + monster.collisionBox[0],
											Display.toPixel(monster.posY) + monster.collisionBox[1],
											monster.collisionBox[2], monster.collisionBox[3],
											Display.toPixel(this.posX) + this.collisionBox[0],
											Display.toPixel(this.posY) + this.collisionBox[1],
											this.collisionBox[2], this.collisionBox[3])) {
										this.targetNpc = monster;
										if (monster.kind == 99) {
											MenuScreen.showMenu(4);
											break;
										}

										new StringBuffer()
												.append("\ufffd\ufffdnpc\ufffd\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd")
												.append(monster.npcType);
										int[] npcQuests = this.targetNpc.getQuests();
										int shopId = this.targetNpc.shopId;
										this.targetShopId = shopId;
										boolean hasQuests = npcQuests != null && npcQuests.length > 0;
										boolean hasShop = shopId > 0;
										boolean isSpecial = monster.npcType == 100;
										// done suppresses the attack only when the NPC offered
										// quests, a shop or special type 100; otherwise the key
										// still attacks.
										done = hasQuests | hasShop | isSpecial;
										if (hasQuests && hasShop) {
											MenuScreen.showMenu(5);
											break;
										}
										if (hasQuests && isSpecial) {
											MenuScreen.showMenu(6);
											break;
										}
										// For the NPC's current quest, an accepted one posts
										// dialog 8115 when the quest's value 2 is 2 and 8220
										// otherwise; an available one sends a quest request. With
										// no current quest, the request is sent with -1.
										if (hasQuests) {
											int questId;
											if ((questId = this.targetNpc.currentQuest()) >= 0) {
												int status;
												if (QuestManager.isAccepted(status = QuestManager.getStatus(questId))) {
													Toast.post(1, QuestManager.getValue(questId, 2) == 2 ? 8115 : 8220,
															this.targetNpc.dialogId, true);
													break;
												}
												if (QuestManager.isAvailable(status)) {
													PlayerData.sendRequest(PlayerData.CMD_QUEST, 10, questId);
													GameState.setSoftKeys(0, 1, true);
												}
												break;
											}
											PlayerData.sendRequest(PlayerData.CMD_QUEST, 10, -1);
											GameState.setSoftKeys(0, 1, true);
											break;
										}
										if (hasShop) {
											MenuScreen.showMenu(33);
											GameState.setSoftKeys(0, 1, true);
											break;
										}
										if (isSpecial) {
											PlayerData.sendRequest(PlayerData.CMD_MAIN, 12, 0);
											GameState.setSoftKeys(0, 1, true);
										}
										break;
									}
								}
							}
						}

						if (!done) {
							// From standing, a fresh direction starts a run, and attack enters
							// state 3 for the first combo stage.
							if (heldDirection == 0) {
								if (direction != 0) {
									this.setDirection(direction);
									this.setState(1);
									return true;
								}
								if (isAttackPressed()) {
									this.setState(3);
									return true;
								}

								// Skill keys 7, 9, 13 and 15 cast the skill in rows 0 to 3; an
								// empty row gives tip 133.
								if (Display.isKeyPressed(7) || Display.isKeyPressed(9)
										|| Display.isKeyPressed(13) || Display.isKeyPressed(15)) {
									int skillId = 0;
									int skillLevel = 0;
									if (Display.isKeyPressed(7)) {
										skillId = skillSlots[0][0];
										skillLevel = skillSlots[0][1];
									} else if (Display.isKeyPressed(9)) {
										skillId = skillSlots[1][0];
										skillLevel = skillSlots[1][1];
									} else if (Display.isKeyPressed(13)) {
										skillId = skillSlots[2][0];
										skillLevel = skillSlots[2][1];
									} else if (Display.isKeyPressed(15)) {
										skillId = skillSlots[3][0];
										skillLevel = skillSlots[3][1];
									}

									new StringBuffer().append("skillID = ").append(skillId);

									boolean isCastingSkill;
									castCheck: {
										if (skillId == 0) {
											this.tipId = 133;
											this.addMessage(Resources.getString(this.tipId), -1);
											isCastingSkill = false;
										} else {
											int consumeMp;
											// The cost is per-level cost × skill level. With buff
											// 5 active, potions are drunk first so the MP check
											// sees the topped-up value.
											lastSkillCost = consumeMp = computeSkillCost(skillId, skillLevel);
											if (buffSlots[5].active == 1) {
												this.autoUsePotions();
											}
											if (mp - consumeMp < 0) {
												this.tipId = 115;
												this.addMessage(Resources.getString(this.tipId), -1);
												isCastingSkill = false;
											} else if (Display.currentTime - this.lastSkillTime - Skill.getValue(skillId, 3) < 0L) {
												this.tipId = 116;
												this.addMessage(Resources.getString(this.tipId), -1);
												isCastingSkill = false;
											} else {
												Npc target = null;
												int targetMode;
												// Target modes 0 and 4 need a facing enemy from
												// updateNearest; other modes cast with a null
												// target.
												if ((targetMode = Skill.getValue(skillId, 6)) == 0 || targetMode == 4) {
													if (this.nearestNpc == null) {
														this.tipId = 144;
														this.addMessage(Resources.getString(this.tipId), -1);
														isCastingSkill = false;
														break castCheck;
													}
													target = this.nearestNpc;
												}
												this.skillTask = Skill.cast(this, target, skillId, skillLevel);
												mp -= consumeMp;
												this.lastSkillTime = Display.currentTime;
												isCastingSkill = true;
											}
										}
									}
									if (isCastingSkill) {
										int[] effectPos = new int[3];
										effectPos[0] = Display.toPixel(this.posX) << 8;
										effectPos[1] = Display.toPixel(this.posY) << 8;
										effectPos[2] = 2560;
										Effect.spawnAt(101, 14, effectPos);
										this.setState(6);
										return true;
									}
								}
								return true;
							}
							// A held direction with nothing freshly pressed leaves the switch and
							// reaches the code after it, which turns the player that way and runs.
							break;
						}
					}
					return true;
				}

				case 1:		// Running
					// With no held key, a fresh press changes direction and otherwise the player
					// stops.
					if (heldDirection == 0) {
						if (direction != 0) {
							this.setDirection(direction);
							this.setState(1);
							return true;
						}
						this.setState(0);
						return true;
					}
					// 0xd04 is both Y masks and 0x3050 both X masks. Whichever way this test goes,
					// the player ends up turned toward the held direction and running.
					if (((heldDirection | this.direction) & 0xd04 ^ 0xd04) != 0
							&& ((heldDirection | this.direction) & 0x3050 ^ 0x3050) != 0) {
						break;
					}
					this.setDirection(heldDirection);
					this.setState(1);
					return true;

				case 3: {    // Attacking: chain into the next attack stage
					int stage;
					// A combo chains only when attack is held, the current animation has finished
					// and its frame lies in a stage with a positive start; setState(3) then moves
					// to the next stage.
					if (!resetRequested && (isAttackHeld() || isAttackHeld()) && this.sprite.isDone()
							&& (stage = this.getAttackStage()) >= 0) {
						if (mcConfig.values[stage + 13] > 0) {
							this.setState(3);
							return true;
						}
					}
					return true;
				}

				default:
					return true;
				}

				this.setDirection(heldDirection);
				this.setState(1);
			}
			return true;
		}
		// Values[0] of 0 marks an area hit: values 1 to 4 are the box in screen pixels and value 5
		// the raw damage, tested against the player's bounds offsets.
		case 100: {
			if (action.getData().values[0] == 0) {
				int x = action.getData().values[1];
				int y = action.getData().values[2];
				int width = action.getData().values[3];
				int height = action.getData().values[4];
				int damage = action.getData().values[5];
				int[] offsets = this.getBoundsOffsets();

				if (Display.intersects(x, y, width, height,
						this.screenX + offsets[0], this.screenY + offsets[1],
						offsets[2], offsets[3])) {
					if (GameState.invincible) {
						return true;
					}
					this.takeDamage(damage);
					Skill skillTask = (Skill) action.getSource();
					new StringBuffer().append("skill = ").append(skillTask.getId());
					int buffId;
					// A source skill whose buffType is not -1 applies that buff, and the skill is
					// then set to phase 0.
					if ((buffId = skillTask.buffType) != -1) {
						this.activateBuff(buffId);
					}
					if (skillTask != null) {
						skillTask.setPhase(0);
					}
				}
				return true;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Damage is hurt plus a random spread minus defense. For example, 50 + 3 - 60 = -7 is replaced
	 * by a chip of 0 to 2. Reaching 0 HP moves to state 4; surviving with buff 5 active may drink
	 * potions.
	 */
	final void takeDamage(int hurt) {
		int damage;
		if ((damage = hurt + Actor.randomSpread(hurt, 10, 1) - defense) < 0) {
			damage = Display.random(0, 2);
		}
		Effect.spawnOn(51, this, damage);
		if (hp > 0 && damage > 0) {
			this.wasHit = true;
		}
		hp -= damage;
		this.lastDamage = damage;
		if (hp <= 0) {
			hp = 0;
			this.setState(4);
			return;
		}
		if (buffSlots[5].active == 1) {
			this.autoUsePotions();
		}
	}

	/**
	 * Each of the five stages covers four frames from its start in mcConfig 13 to 17. For example,
	 * with starts 1 and 5, frame 6 is stage 1. A start of 0 or less disables that stage.
	 */
	private int getAttackStage() {
		int frame = this.sprite.getFrame();
		for (int i = 0; i < 5; ++i) {
			int start;
			if ((start = mcConfig.values[i + 13]) > 0 && frame >= start && frame < start + 4) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Milliseconds since the last cast; if the clock is behind lastSkillTime, the large value
	 * 10000000 is returned instead.
	 */
	public final int getIdleTime() {
		int idleTime;
		if ((idleTime = (int) (Display.currentTime - this.lastSkillTime)) < 0) {
			idleTime = 10000000;
		}
		return idleTime;
	}

	/**
	 * Sets the Y intent and then the X intent independently, so a combined mask such as 0x404 |
	 * 0x1010 sets both. An axis the mask does not mention keeps its previous intent.
	 */
	private void setDirection(int direction) {
		this.direction = direction;
		if ((this.direction & 0x404) != 0) {
			this.moveIntentY = -1;
		} else if ((this.direction & 0x900) != 0) {
			this.moveIntentY = 1;
		}
		if ((this.direction & 0x1010) != 0) {
			this.moveIntentX = -1;
			return;
		}
		if ((this.direction & 0x2040) != 0) {
			this.moveIntentX = 1;
		}
	}

	private static boolean isAttackPressed() {
		if (Display.isKeyPressed(5) || Display.isKeyPressed(11)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isAttackHeld() {
		if (Display.isKeyHeld(5) || Display.isKeyHeld(11)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs at most once per frame, because the updated flag returns early on repeat calls.
	 */
	public final void update() {
		if (this.updated) {
			return;
		}
		this.updated = true;

		if (this.hasFlag(4)) {
			return;
		}
		if (GameState.cheatGold) {
			this.addGold(9999999);
			GameState.cheatGold = false;
		}
		// While a cutscene is waiting, nothing else is updated, including animations, buffs and
		// movement.
		if (this.cutsceneWaiting) {
			if (this.cutsceneDelay > 0) {
				this.cutsceneDelay--;
				return;
			}
			this.cutsceneWaiting = false;
			this.cutscenePlaying = false;
			return;
		}

		updateEffects();

		// Animations still advance while a save is in progress, but input effects, movement and
		// level-ups wait until it finishes.
		if (SaveManager.isBusy()) {
			return;
		}

		// All quest lines are rebuilt because item counts in their progress text may have changed.
		if (QuestManager.bagChanged) { // rebuild quest texts after the bag changed
			QuestManager.bagChanged = false;
			HudRenderer.messageFlash = true;
			questTexts = null;
			questTexts = new Hashtable();
			Enumeration enu = quests.elements();
			while (enu.hasMoreElements()) {
				this.buildQuestText(((Integer) enu.nextElement()).intValue());
			}
			refreshQuestTexts();
		}

		updateBuffs(Display.currentTime);
		// Buff 0 scales both speeds by its value as a percentage; for example, 20 at 50 becomes
		// 10.
		if (buffSlots[0].active == 1) {
			int percent = buffSlots[0].value;
			this.speedX = this.speedX * percent / 100;
			this.speedY = this.speedY * percent / 100;
		}

		int left = this.screenX - bodyRadius;
		int top = this.screenY - bodyRadius;
		int width = bodyRadius + bodyRadius;
		int height = bodyRadius + bodyRadius;
		if (bounds != null) {
			bounds[0] = left;
			bounds[1] = top;
			bounds[2] = width;
			bounds[3] = height;
		}

		// An expired combo effect is flagged and the combo count and level drop to 0.
		if (this.comboEffect != null && !this.comboEffect.hasFlag(4)
				&& this.comboEffect.isExpired()) {
			this.comboEffect.setFlag(4, true);
			this.comboCount = 0;
			this.comboLevel = 0;
		}

		this.updateNearest();
		this.lastDamage = 0;
		switch (this.state) {
		case 1: {            // Walk
			int direction = 0;
			// Running ends as soon as any direction key is released.
			if (Display.isKeyReleased(1) || Display.isKeyReleased(8)) {
				direction = 0x404;
			} else if (Display.isKeyReleased(2) || Display.isKeyReleased(14)) {
				direction = 0x900;
			}
			if (Display.isKeyReleased(3) || Display.isKeyReleased(10)) {
				direction |= 0x1010;
			} else if (Display.isKeyReleased(4) || Display.isKeyReleased(12)) {
				direction |= 0x2040;
			}
			if (direction != 0) {
				this.setState(0);
			}
			break;
		}
		case 3:            // Attack
			if (!isAttackPressed() && !isAttackHeld() && this.sprite.isDone()) {
				this.setState(0);
			}
			break;
		case 4:            // Hit down
			if (this.sprite.isDone()) {
				this.setState(5);
			}
			break;
		case 5:            // Dead
			// More than 1000 ms after death, the message queue is cleared and refilled, and death
			// menu 42 opens.
			if (Display.currentTime - this.deathTime > 1000L) {
				clearMessages();
				this.addMessage(Resources.getString(215), 10);
				this.addMessage("", 0);
				this.addMessage("", 0);
				MenuScreen.showMenu(42); // 打开死亡菜单
			}
			break;
		case 6:            // Skill
			// The cast ends when its animation is done and the skill stops holding; only then is
			// it released and the player returned to standing.
			if (this.sprite.isDone() && !this.skillTask.isHolding()) {
				this.skillTask.release();
				this.setState(0);
			}
			break;
		default:
			break;
		}

		// Speeds are per tick, so they are scaled by the length of the last tick before moving.
		int scale = GameState.lastTick;
		this.move(this.direction, this.speedX * scale, this.speedY * scale);

		// At most one level is gained per update; gainLevels loops instead for large jumps.
		if (canLevelUp()) {
			level++;
			this.onLevelUp(level);
			new StringBuffer().append("MC level Up! Level : ").append(level)
					.append(" exp : ").append(exp).append(" nexeLevelExp : ")
					.append(nextLevelExp);
		}

		if (this.wasHit) {
			int[] effectPos = new int[3];
			effectPos[0] = Display.toPixel(this.posX) << 8;
			effectPos[1] = Display.toPixel(this.posY) << 8;
			effectPos[2] = 2560;
			Effect.spawnAt(101, 6, effectPos);
			this.wasHit = false;
		}

		updateMessages();
		updateQuestMessages();
	}

	final void updateEffects() {
		int delta = Display.frameTime;
		if (sprite != null) {
			sprite.update(delta);
		}
		if (effectLayer != null) {
			effectLayer.update(delta);
		}
	}

	/**
	 * Chooses the closest enemy on the side the player faces, by Manhattan distance in pixels,
	 * skipping enemies flagged 4. For example, facing 0x2040 at x 100, an enemy at x 130 counts
	 * and one at x 90 does not. On a tie the earlier enemy stays.
	 */
	private void updateNearest() {
		this.nearestNpc = null;
		for (int i = 0; i < Toast.enemyCount; ++i) {
			Npc npc = (Npc) Toast.monsters[i];
			if (!npc.hasFlag(4)) {
				int enemyX = Display.toPixel(npc.posX);
				int enemyY = Display.toPixel(npc.posY);
				// only enemies on the side the player is facing
				if ((this.direction & 0x404) != 0 && enemyY <= Display.toPixel(this.posY)
						|| (this.direction & 0x900) != 0 && enemyY >= Display.toPixel(this.posY)
						|| (this.direction & 0x1010) != 0 && enemyX <= Display.toPixel(this.posX)
						|| (this.direction & 0x2040) != 0 && enemyX >= Display.toPixel(this.posX)) {
					boolean closer;
					if (this.nearestNpc == null) {
						closer = true;
					} else {
						int currentDistance = Math.abs(Display.toPixel(this.posX) - Display.toPixel(this.nearestNpc.posX))
								+ Math.abs(Display.toPixel(this.posY) - Display.toPixel(this.nearestNpc.posY));
						int newDistance = Math.abs(Display.toPixel(this.posX) - Display.toPixel(npc.posX))
								+ Math.abs(Display.toPixel(this.posY) - Display.toPixel(npc.posY));
						closer = newDistance < currentDistance;
					}
					if (closer) {
						this.nearestNpc = npc;
					}
				}
			}
		}
	}

	/**
	 * Skipped while flagged 4 or 64. The shadow goes under the buff layer, which goes under the
	 * sprite.
	 */
	public final void render() {
		if (this.hasFlag(4)) {
			return;
		}
		if (this.hasFlag(64)) {
			return;
		}

		this.prepareDraw();
		if (shadowSheet == null) {
			shadowSheet = Resources.loadImage(74);
		}

		if (shadowSheet != null) {
			shadowSheet.draw(Display.graphics, 0, this.screenX, this.screenY, 0, 0, 0);
		}

		// The scan stops at the first null slot, so slots after a null one are not checked.
		boolean hasActiveBuff = false;
		if (buffSlots != null) {
			for (int i = 0; i < 7 && buffSlots[i] != null; ++i) {
				if (buffSlots[i].active == 1) {
					hasActiveBuff = true;
					break;
				}
			}
		}

		if (hasActiveBuff) {
			if (this.effectLayer == null) {
				this.effectLayer = new SpriteLayer();
				this.effectLayer.setImage(Resources.loadImage(84));
				this.effectLayer.setSequence(0, -1);
			}
			this.effectLayer.setPosition(this.screenX, this.screenY);
			this.effectLayer.draw();
		}

		if (this.sprite != null) {
			this.sprite.anim.setMirror(this.mirror);
			// shake the sprite while taking damage
			int shakeX;
			// A hit shakes the sprite by 5 to 8 pixels against the facing direction on each axis;
			// movement along X shifts x and movement along Y shifts y.
			if (this.lastDamage != 0) {
				if ((this.direction & 0x1010) != 0) {
					shakeX = Display.random(5, 8);
				} else if ((this.direction & 0x2040) != 0) {
					shakeX = -Display.random(5, 8);
				} else {
					shakeX = 0;
				}
			} else {
				shakeX = 0;
			}
			int x = this.screenX + shakeX;
			int shakeY;
			if (this.lastDamage != 0) {
				if ((this.direction & 0x404) != 0) {
					shakeY = Display.random(5, 8);
				} else if ((this.direction & 0x900) != 0) {
					shakeY = -Display.random(5, 8);
				} else {
					shakeY = 0;
				}
			} else {
				shakeY = 0;
			}
			this.sprite.setPosition(x, this.screenY + shakeY);
			this.sprite.draw();
		}
	}

	/**
	 * Removes amount units of an id from the first stacks that hold it, emptying whole stacks
	 * until the rest fits in one. For example, stacks of 10 and 4 with 12 removed leave [-1,0] and
	 * 2. It fails unless countItem is at least amount.
	 */
	private boolean removeItem(int itemId, int amount, int messageType) {
		if (itemId > 0 && itemId < 400) {
			if (amount > 0 && this.countItem(itemId) >= amount) {
				itemFound = false;
				int count = amount;
				for (int i = 0; i < bagLength; ++i) {
					if (itemId == bagSlots[i]) {
						itemFound = true;
						// i now points at the count int of this pair.
						if (bagSlots[++i] >= count) {
							bagSlots[i] -= count;
							new StringBuffer().append("\u02a7\u0225\ufffd\ufffditem:").append(itemId)
									.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(count);
							count = 0;
						} else {
							count -= bagSlots[i];
							new StringBuffer().append("\u02a7\u0225\ufffd\ufffditem:").append(itemId)
									.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(bagSlots[i]);
							bagSlots[i] = 0;
						}
						// A stack that still has units left means the request is done.
						if (bagSlots[i] != 0) {
							break;
						}
						itemRemoved = true;
						--itemKinds;
						bagSlots[i - 1] = -1;

						if (itemId >= 0 && itemId < 100) {
							--consumableCount;
						} else if (itemId >= 100 && itemId < 200) {
							--armorCount;
						} else if (itemId >= 200 && itemId < 300) {
							--weaponCount;
						} else if (itemId >= 300 && itemId < 400) {
							--accessoryCount;
						}
						removeItemBuff(itemId);
						if (count == 0) {
							break;
						}
					} else if (bagSlots[++i] == 0) {
						break;
					}
				}
				// Closes the gaps, then posts the loss message with the caller's type and saves
				// quest state.
				compactBag();
				this.addMessage(new StringBuffer().append(Resources.getString(
						Checker.getItemData(itemId)[18])).append("\\1x")
						.append(amount).toString(), messageType);
				// 物品在仓库中的排列和次序发生了变化
				QuestManager.bagChanged = true;
				QuestManager.save();
				return itemFound;
			}
			return false;
		}
		new StringBuffer().append("\ufffd\ufffditem:").append(itemId).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		return false;
	}

	public final boolean isPendingDialog() {return pendingDialog;}
	public final void setPendingDialog(boolean v) {this.pendingDialog = v;}
	public final boolean isPendingTrade() {return pendingTrade;}
	public final void setPendingTrade(boolean v) {this.pendingTrade = v;}
	/**
	 * Same sellability check as sellItem, but with tip 210.
	 */
	public final boolean isItemValid(int itemId) {
		boolean flag = Checker.isSellable(itemId);
		if (!flag) {
			tipId = 210;
			Toast.show(3, tipId, tipDuration);
		}
		return flag;
	}
	/**
	 * Message type 2 adds the loss prefix.
	 */
	public final boolean consumeItem(int itemId, int amount) {return removeItem(itemId, amount, 2);}

	/**
	 * Takes amount units from exactly one pair, starting at the given id position, which always
	 * matches on the first pass. It fails without changing anything when that pair holds fewer
	 * than amount.
	 */
	public final boolean dropItem(int itemIdx, int amount) {
		if (bagSlots == null) {
			return false;
		}
		if (itemIdx >= 0 && itemIdx <= bagLength - 1 && isEvenSlot(itemIdx)) {
			if (amount <= 0) {
				return false;
			}
			itemFound = false;
			int itemId = bagSlots[itemIdx];

			// The item's count is at index i + 1, which ++i reaches before the comparison.
			for (int i = itemIdx; i < bagLength; i++) {
				if (itemId == bagSlots[i] && !itemFound) {
					itemFound = true;
					if (bagSlots[++i] < amount) {
						new StringBuffer().append("item = ").append(itemId)
								.append("\ufffd\ufffd\u013f\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
						return false;
					}
					bagSlots[i] -= amount;
					new StringBuffer().append("\u02a7\u0225\ufffd\ufffditem:").append(itemId)
							.append(" \ufffd\ufffd\u007f\ufffd\ufffd").append(amount);
					if (bagSlots[i] == 0) {
						itemRemoved = true;
						--itemKinds;
						bagSlots[i - 1] = -1;

						if (itemId >= 0 && itemId < 100) {
							--consumableCount;
						} else if (itemId >= 100 && itemId < 200) {
							--armorCount;
						} else if (itemId >= 200 && itemId < 300) {
							--weaponCount;
						} else if (itemId >= 300 && itemId < 400) {
							--accessoryCount;
						}
						this.removeItemBuff(itemId);
					}
					break;
				}
				if (bagSlots[++i] == 0) {
					break;
				}
			}

			compactBag();

			this.addMessage(new StringBuffer().append(Resources.getString(Checker.getItemData(itemId)[18])).append("\\1x").append(amount).toString(), 2);
			QuestManager.bagChanged = true;
			QuestManager.save();
			return itemFound;
		}
		new StringBuffer().append("\ufffd\ufffditemIndex:").append(itemIdx).append(" \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
		return false;
	}
	/**
	 * Message type 8 adds the equipped prefix, since equipItem is the only caller.
	 */
	private boolean removeItemSingle(int itemId) {return removeItem(itemId, 1, 8);}
	// moves the remaining items to the front of the bag
	private static void compactBag() {
		// Only runs after a removal flagged a gap. Each occupied pair moves to the next free
		// position and its old place becomes -1/0; for example [-1,0, 5,3] becomes [5,3, -1,0].
		if (!itemRemoved) {
			return;
		}
		int target = 0;
		for (int i = 0; i < bagLength; i++) {
			// A pair counts as occupied when its id is not -1 and its count is not 0; any other
			// pair is a gap, and seeing one clears bagFullFlag.
			if (bagSlots[i] != -1 && bagSlots[i + 1] != 0) {
				if (target != i) {
					bagSlots[target] = bagSlots[i];
					bagSlots[target + 1] = bagSlots[i + 1];
					bagSlots[i] = -1;
					bagSlots[i + 1] = 0;
				}
				i++;
				target += 2;
			} else {
				if (bagFullFlag) {
					bagFullFlag = false;
				}
				i++;
			}
		}

		itemRemoved = false;
	}

	private static boolean isEvenSlot(int itemIdx) {
		if (itemIdx % 2 == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each ingredient id of -1 means "not used". The first one that is short shows its name with
	 * string 137 and stops the craft.
	 */
	public final boolean craftItem(int resultId, int item1, int amount1, int item2, int amount2, int item3, int amount3, int item4, int amount4, int price, int chance) {
		StringBuffer sb = new StringBuffer();
		int have;

		if (item1 != -1 && ((have = this.countItem(item1)) <= 0 || have < amount1)) {
			new StringBuffer().append("\ufffd\u03f3\ufffd\u02a7\ufffd\u0723\ufffditem1= ").append(item1)
					.append("\ufffd\ufffd\u013f\ufffd\ufffd\ufffd\ufffd!");
			int itemNameIdx = Checker.getItemValue(item1, 18);
			sb.append("\\1").append(Resources.getString(itemNameIdx)).append("\\0").append(Resources.getString(137));
			showNotice(sb.toString(), this.tipDuration);
			return false;
		}

		if (item2 != -1 && ((have = this.countItem(item2)) <= 0 || have < amount2)) {
			new StringBuffer().append("\ufffd\u03f3\ufffd\u02a7\ufffd\u0723\ufffditem2= ").append(item2)
					.append("\ufffd\ufffd\u013f\ufffd\ufffd\ufffd\ufffd!");
			int itemNameIdx = Checker.getItemValue(item2, 18);
			sb.append("\\1").append(Resources.getString(itemNameIdx)).append("\\0").append(Resources.getString(137));
			showNotice(sb.toString(), this.tipDuration);
			return false;
		}

		if (item3 != -1 && ((have = this.countItem(item3)) <= 0 || have < amount3)) {
			new StringBuffer().append("\ufffd\u03f3\ufffd\u02a7\ufffd\u0723\ufffditem3= ").append(item3)
					.append("\ufffd\ufffd\u013f\ufffd\ufffd\ufffd\ufffd!");
			int itemNameIdx = Checker.getItemValue(item3, 18);
			sb.append("\\1").append(Resources.getString(itemNameIdx)).append("\\0").append(Resources.getString(137));
			showNotice(sb.toString(), this.tipDuration);
			return false;
		}

		if (item4 != -1 && ((have = this.countItem(item4)) <= 0 || have < amount4)) {
			new StringBuffer().append("\ufffd\u03f3\ufffd\u02a7\ufffd\u0723\ufffditem4= ").append(item4)
					.append("\ufffd\ufffd\u013f\ufffd\ufffd\ufffd\ufffd!");
			int itemNameIdx = Checker.getItemValue(item4, 18);
			sb.append("\\1").append(Resources.getString(itemNameIdx)).append("\\0").append(Resources.getString(137));
			showNotice(sb.toString(), this.tipDuration);
			return false;
		}

		// Ingredients and price are taken before the success roll, so a failed craft still uses
		// them up. A consumeItem call with id -1 is turned away by removeItem's id check.
		if (gold >= price) {
			this.consumeItem(item1, amount1);
			this.consumeItem(item2, amount2);
			this.consumeItem(item3, amount3);
			this.consumeItem(item4, amount4);

			gold -= price;

			// Success needs a roll of at most chance. For example, chance 70 fails on a roll of 85
			// and shows string 103.
			if (chance < Display.random(0, 100)) {	// Craft failed
				sb.append("\\1").append(Resources.getString(103));
				showNotice(sb.toString(), this.tipDuration);
				return false;
			}
			this.giveItem(resultId, 1);
			new StringBuffer().append("\ufffd\u03f3\u0273\u0279\ufffd\ufffd\ufffditem = ").append(resultId);
			sb.append("\\1").append(Resources.getString(106));
			showNotice(sb.toString(), this.tipDuration);
			return true;
		}
		sb.append("\\1").append(Resources.getString(100));
		showNotice(sb.toString(), this.tipDuration);
		return false;
	}

	/**
	 * Marks the slot as empty (-1), recalculates stats, remembers the old id for equipItem and
	 * saves quest state.
	 */
	private void unequipSlot(int idx, int offset) {
		if (offset >= 0 && equipSlots != null && idx + offset <= equipSlots.length) {
			int itemId = equipSlots[idx + offset];
			new StringBuffer().append("\u0436\ufffd\ufffd").append(itemId);
			equipSlots[idx + offset] = -1;
			this.refreshStats();
			unequippedItem = itemId;
			QuestManager.save();
		}
	}

	/**
	 * tipId starts at 95 and grows by the item's tens step when the item is too advanced. For
	 * example, armour 125 at slot level 2 fails because 25 > 20, and shows tip 95 + 2 = 97.
	 */
	public final void equipItem(int itemId) {
		this.tipId = 95;
		this.tipDuration = 1000;
		boolean canSet;
		levelCheck: {
			if (itemId >= 100 && itemId < 200) {
				if (itemId - 100 <= armorSlotLevel * 10) {
					canSet = true;
					break levelCheck;
				}
				this.tipId += (itemId - 100) / 10;
			} else if (itemId >= 200 && itemId < 300) {
				if (itemId - 200 <= weaponSlotLevel * 10) {
					canSet = true;
					break levelCheck;
				}
				this.tipId += (itemId - 200) / 10;
			} else if (itemId >= 300 && itemId < 400) {
				if (itemId - 300 <= accessorySlotLevel * 10) {
					canSet = true;
					break levelCheck;
				}
				this.tipId += (itemId - 300) / 10;
			}
			Toast.show(3, this.tipId, this.tipDuration);
			new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\u05f0\ufffd\ufffd\ufffd\ufffd").append(itemId);
			canSet = false;
		}

		if (!canSet) {
			return;
		}

		// Swap order: take off the old item, place the new one, remove one unit from the bag, then
		// return the old item. When the slot was -1 or 0, that last add is refused by the id
		// check.
		if (itemId >= 100 && itemId < 200) {
			if (equipSlots != null) {
				this.unequipSlot(1, 0);
				equipSlots[1] = itemId;
				removeItemSingle(itemId);
				addItemChecked(unequippedItem, 1);
			}
		} else if (itemId >= 200 && itemId < 300) {
			if (equipSlots != null) {
				this.unequipSlot(0, 0);
				equipSlots[0] = itemId;
				removeItemSingle(itemId);
				addItemChecked(unequippedItem, 1);
			}
		} else {
			if (itemId < 300 || itemId >= 400) {
				new StringBuffer().append("\u05f0\ufffd\ufffd\ufffd\ufffd").append(itemId)
						.append("\ufffd\ufffd\ufffd\ufffd\ufffd\u06a3\ufffd");
				return;
			}
			if (equipSlots != null) {
				this.unequipSlot(2, 0);
				equipSlots[2] = itemId;
				removeItemSingle(itemId);
				addItemChecked(unequippedItem, 1);
			}
		}
		refreshStats();

		// Unequipping may lower maxHp and maxMp, so current values are clamped to them.
		if (hp > maxHp) {
			hp = maxHp;
		}

		if (mp > maxMp) {
			mp = maxMp;
		}
	}

	/**
	 * Returns -1 for an unknown equipment type.
	 */
	public static int getSlotLevel(int equipType) {
		switch (equipType) {
		case 0:
			return weaponSlotLevel;
		case 1:
			return armorSlotLevel;
		case 2:
			return accessorySlotLevel;
		default:
			return -1;
		}
	}

	/**
	 * Accepts an upgrade only to exactly one level above the current one. Skipping ahead shows tip
	 * level + 121 (for example, level 3 shows tip 124), and a level already reached shows tip 130.
	 * Every case shows a tip, and success shows 131.
	 */
	private boolean checkEquipLevel(int equipType, int equipValue) {
		if (equipType < 3 && equipValue >= 0 && equipValue <= 5) {
			int errorType = 0;
			switch (equipType) {
			case 0:
				if (equipValue - weaponSlotLevel == 1) {
					errorType = 1;
				} else if (equipValue > weaponSlotLevel + 1) {
					errorType = 3;
				} else if (equipValue <= weaponSlotLevel) {
					errorType = 2;
				}
				break;
			case 1:
				if (equipValue - armorSlotLevel == 1) {
					errorType = 1;
				} else if (equipValue > armorSlotLevel + 1) {
					errorType = 3;
				} else if (equipValue <= armorSlotLevel) {
					errorType = 2;
				}
				break;
			case 2:
				if (equipValue - accessorySlotLevel == 1) {
					errorType = 1;
				} else if (equipValue > accessorySlotLevel + 1) {
					errorType = 3;
				} else if (equipValue <= accessorySlotLevel) {
					errorType = 2;
				}
				break;
			default: break;
			}

			switch (errorType) {
			case 0:
			case 3:
				this.tipId = equipValue + 123 - 2;
				break;
			case 1:
				this.tipId = 131;
				break;
			case 2:
				this.tipId = 130;
				break;
			default: break;
			}

			Toast.show(3, this.tipId, this.tipDuration);
			if (errorType == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Indices above 2 and levels outside 0 to 5 are ignored.
	 */
	private static void setSlotLevel(int idx, int v) {
		if (idx < 3 && v >= 0 && v <= 5) {
			switch (idx) {
			case 0:
				weaponSlotLevel = v;
				return;
			case 1:
				armorSlotLevel = v;
				return;
			case 2:
				accessorySlotLevel = v;
				break;
			default: break;
			}
		}
	}

	/**
	 * Each slot getter returns the stored id, or -1 only when equipSlots is null.
	 */
	public static int getWeaponSlot(int v) {
		if (equipSlots == null) {
			return -1;
		}
		return equipSlots[0];
	}

	public static int getArmorSlot(int v) {
		if (equipSlots == null) {
			return -1;
		}
		return equipSlots[1];
	}

	public static int getAccessorySlot(int v) {
		if (equipSlots == null) {
			return -1;
		}
		return equipSlots[2];
	}

	/**
	 * Clamps to 0 and to base HP plus equipment HP, without relying on maxHp being up to date.
	 */
	private void setCurHp(int value) {
		hp = value;
		int max = baseHp + sumEquipStats()[0];
		if (hp > max) {
			hp = max;
			return;
		}
		if (hp < 0) {
			hp = 0;
		}
	}

	private void setCurMp(int value) {
		mp = value;
		int max = baseMp + sumEquipStats()[1];
		if (mp > max) {
			mp = max;
			return;
		}
		if (mp < 0) {
			mp = 0;
		}
	}

	// faces the player according to the current animation frame
	public final void syncDirection() {
		// Facing follows the frame number in groups of four from frame 1: frame 1 is 0x404, 2 is
		// 0x2040, 3 is 0x900, 4 is 0x1010, and frame 5 starts again at 0x404.
		if (this.sprite.getFrame() > 0) {
			int facing = (this.sprite.getFrame() - 1) % 4;
			if (facing == 0) {
				this.setDirection(0x404);
			} else if (facing == 1) {
				this.setDirection(0x2040);
			} else if (facing == 2) {
				this.setDirection(0x900);
			} else if (facing == 3) {
				this.setDirection(0x1010);
			}
		}
		this.sprite.bind(this);
	}

	/**
	 * Buff 4 adds its value as a percentage, even at the maximum level. For example, 10 with a 50
	 * bonus becomes 15, stored as 15 × 200 = 3000, while the message shows 15.
	 */
	public final void addExp(int amount) {
		if (buffSlots[4].active == 1) {
			amount += amount * buffSlots[4].value / 100;
			new StringBuffer().append("\u02eb\ufffd\ufffd\ufffd\ufffd\ufffd\u98faexp = ").append(amount);
		}

		if (maxLevelReached) {
			return;
		}

		exp += amount * 200;
		addMessage(String.valueOf(amount), 4);
	}

	// 判断是否为最高级
	public static boolean isMaxLevel() {
		// The level counts as maximum once it reaches the table size minus one.
		if (level >= expTable.size() - 1) {
			return true;
		}
		return false;
	}

	// 升级
	private void gainLevels(int count) {
		// Jumps exp straight to the target row's threshold and then levels up one step at a time,
		// so each step applies its stat gains. For example, level 3 plus 5 with 20 rows sets exp
		// to row 8's value, and increasing thresholds stop the loop at level 8.
		int maxLv = expTable.size() - 1;
		if (level > maxLv) {
			maxLevelReached = true;
			exp = nextLevelExp;
			addMessage("", 11);
			return;
		}
		int targetLevel = count + level;
		if (count + level > maxLv) {
			targetLevel = maxLv;
		}
		exp = getExpEntry(targetLevel)[1];

		while (canLevelUp()) {
			level++;
			onLevelUp(level);
		}
	}

	// 获得下级所需经验
	public static int getExpNeeded() {
		return nextLevelExp;
	}

	public static int getCurLevelExp() {
		return levelStartExp;
	}

	/**
	 * Reads the next level's row. For example, at level 4 the threshold comes from row LV5. Past
	 * the last row it sets maxLevelReached and fixes exp at the current threshold.
	 */
	private static void updateExpNeeded(int rank) {
		if (rank <= 0) {
			return;
		}
		if (rank > expTable.size() - 1) {
			maxLevelReached = true;
			exp = nextLevelExp;
			return;
		}
		int[] exps = getExpEntry(rank + 1);
		nextLevelExp = exps[1];
	}

	/**
	 * Levels from 2 up to the table size read their own row; level 1 or anything outside starts at
	 * 0.
	 */
	private static void loadCurLevelExp(int rank) {
		if (rank <= expTable.size() && rank > 1) {
			int[] exps = getExpEntry(rank);
			levelStartExp = exps[1];
			return;
		}
		levelStartExp = 0;
	}

	// 升级触发的事件
	private void onLevelUp(int newLevel) {
		// Plays the level-up sound and effect, moves the exp thresholds, and grows each base stat
		// by its table column plus 20 before refilling HP and MP to the new maxima.
		GameState.playSound(200, -1, false);
		int[] effectPos = new int[3];
		effectPos[0] = (Display.toPixel(this.posX) - 1) << 8;
		effectPos[1] = (Display.toPixel(this.posY) + 2) << 8;
		effectPos[2] = 2560;
		Effect.spawnAt(101, 2, effectPos);
		updateExpNeeded(newLevel);
		loadCurLevelExp(newLevel);
		int[] levelEntry = getExpEntry(newLevel);
		// Row columns: 8 HP, 9 MP, 2 attack, 3 defense, 4 critical, 6 evasion, 5 accuracy, 7
		// resistance.
		baseHp = levelEntry[8] + baseHp + 20;
		baseMp = levelEntry[9] + baseMp + 20;
		baseAttack = levelEntry[2] + baseAttack + 20;
		baseDefense = levelEntry[3] + baseDefense + 20;
		baseCritical = levelEntry[4] + baseCritical + 20;
		baseEvasion = levelEntry[6] + baseEvasion + 20;
		baseAccuracy = levelEntry[5] + baseAccuracy + 20;
		baseResistance = levelEntry[7] + baseResistance + 20;
		refreshStats();
		setCurHp(maxHp);
		setCurMp(maxMp);
		QuestManager.save();
		tipId = 108;
		if (level == 5 || level == 10) { // reward item at level 5 and 10
			addItemChecked(8, 1);
			if (level == 5) {
				tipId = 207;
			} else if (level == 10) {
				tipId = 208;
			}
		}
		addMessage(Resources.getString(tipId), 10);
	}

	// 是否可升级
	private static boolean canLevelUp() {
		// At the maximum level exp no longer raises the level.
		if (maxLevelReached) {
			return false;
		}
		if (exp >= nextLevelExp) {
			return true;
		}
		return false;
	}

	/**
	 * Gold is scaled by 200 like exp; for example, addGold(50) adds 10000. The total is clamped to
	 * 0 to 9999999, and the message shows the unscaled amount, with type 9 for losses.
	 */
	public final void addGold(int amount) {
		new StringBuffer().append("\ufffd\ufffd\u04fd\ufffd\u01ee\ufffd\ufffd").append(amount);
		if ((gold += amount * 200) > 9999999) {
			gold = 9999999;
		}
		if (gold < 0) {
			gold = 0;
		}
		if (amount >= 0) {
			this.addMessage(String.valueOf(amount), 5);
			return;
		}
		this.addMessage(String.valueOf(amount), 9);
	}

	/**
	 * Instant-use items are paid for and applied at once without going into the bag. Other items
	 * are only paid for after addItemChecked succeeds; a full bag shows tip 150.
	 */
	public final boolean buyItem(int itemId, int amount, int price) {
		int total;
		if (hasGold(total = price * amount)) {
			if (Checker.isInstantUse(itemId)) {
				gold -= total;
				this.useItem(itemId, amount);
				return true;
			}
			if (this.addItemChecked(itemId, amount)) {
				gold -= total;
				this.addMessage(new StringBuffer().append(Resources.getString(Checker.getItemData(itemId)[18])).append("\\1x").append(amount).toString(), 1);
				QuestManager.save();
				return true;
			}
			silentSave = true;
			tipId = 150;
			Toast.show(3, tipId, tipDuration);
		} else if (KeyInput.isUnlocked(2) && Inventory.has(1)) {
			GameState.playSound(2);
		} else {
			tipId = 100;
			Toast.show(3, tipId, tipDuration);
		}
		return false;
	}

	/**
	 * Holding item 85 gives a 50 rate and item 84 an 80 rate; 85 is checked first and wins.
	 */
	public final int getPriceRate() {
		int rate = 100;
		if (hasItem(85)) {
			rate = 50;
		} else if (hasItem(84)) {
			rate = 80;
		}
		return rate;
	}

	public static boolean isSkillBook(int itemId) {
		if (itemId >= 91 && itemId <= 94) {
			return true;
		}
		return false;
	}

	private static boolean hasGold(int amount) {
		if (gold - amount >= 0) {
			return true;
		}
		return false;
	}

	public final int getAttack() {
		return attack;
	}

	/**
	 * Dead when in state 5 or when HP is 0 or less.
	 */
	final boolean isDead() {
		if (this.state != 5 && hp > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Speeds are zeroed when entering standing or death, or when the direction changed; entering
	 * death also stamps deathTime.
	 */
	final void setState(int state) {
		if (this.state != state || lastDirection != this.direction) {
			switch (state) {
			case 0:
				this.speedX = 0;
				this.speedY = 0;
				break;
			case 5:
				this.deathTime = Display.currentTime;
				this.speedX = 0;
				this.speedY = 0;
				break;
			default:
				break;
			}
		}

		int act = 0;
		int face = -1;

		switch (state) {
		case 0: // Standing
			act = this.animIndex(1);
			break;
		case 1: // Running
			act = this.animIndex(5);
			break;
		case 3: { // Attack: next stage of the combo
			int stage;
			// An attack moves to the next combo stage: stages 0 to 3 advance, and stage 4 or no
			// stage starts over at 0. A negative value for the chosen stage falls back to stage
			// 0's animation.
			if ((stage = this.getAttackStage()) >= 0 && stage < 4) {
				if (stage < 4) {
					stage++;
				}
			} else {
				stage = 0;
			}
			int action;
			if ((action = mcConfig.values[stage + 13]) < 0) {
				act = this.animIndex(mcConfig.values[13]);
			} else {
				act = this.animIndex(action);
			}
			face = 1;
			break;
		}
		case 4: // Hit down
			act = this.animIndex(21);
			face = 1;
			break;
		case 5: // Dead
			act = this.animIndex(25);
			break;
		case 6: // Skill
			act = this.animIndex(29);
			face = 1;
			break;
		default:
			break;
		}

		// setAnimation is skipped when neither the animation nor the facing changed, so repeated
		// calls do not restart it.
		if (this.lastAnimation != act || this.lastFace != face) {
			this.setAnimation(act, face);
			this.lastAnimation = act;
			this.lastFace = face;
		}

		this.state = state;
		lastDirection = this.direction;

		int accelX = 0;
		int accelY = 0;
		switch (this.state) {
		case 0:
		case 4:
		case 5:
			break;
		// Running adds 17 per call on each axis the direction uses and cancels the other. For
		// example, 0 goes to 17, then 34, which is capped at 26.
		case 1:            // Walking
			if ((this.direction & 0x3050) != 0) {
				accelX = 17;
			} else {
				accelX = 0 - this.speedX;
			}
			if ((this.direction & 0xd04) != 0) {
				accelY = 17;
				break;
			}
			accelY = 0 - this.speedY;
			break;
		case 3: {
			int stage;
			if ((stage = this.getAttackStage()) < 0) {
				stage = 0;
			}
			// Attack stage 2 lunges with speed 8 along the facing axis; other stages stand still.
			if (stage == 2) {   // this stage lunges forward
				if ((this.direction & 0x3050) != 0) {
					this.speedX = 8;
					break;
				}
				if ((this.direction & 0xd04) != 0) {
					this.speedY = 8;
				}
				break;
			}
			this.speedX = 0;
			this.speedY = 0;
			break;
		}
		default:
			this.speedX = 0;
			this.speedY = 0;
			break;
		}
		this.speedX += accelX;
		if (this.speedX < 0) {
			this.speedX = 0;
		} else if (this.speedX > 26) {
			this.speedX = 26;
		}
		this.speedY += accelY;
		if (this.speedY < 0) {
			this.speedY = 0;
			return;
		}
		if (this.speedY > 26) {
			this.speedY = 26;
		}
	}

	/**
	 * Blocked while buff 1 or buff 3 is active. Otherwise moves in steps of at most half a tile
	 * and returns false when a blocked tile stopped the move.
	 */
	private boolean move(int dir, int dx, int dy) {
		// frozen or stunned players can not move
		if (buffSlots[1].active != 1 && buffSlots[3].active != 1) {
			int remainingY = dy;
			int margin = TileMap.tileSize >> 1;
			int maxStep = TileMap.tileSize >> 1;
			int halfTile = TileMap.tileSize >> 1;
			int stepX;
			int stepY;
			// For example, with 16-pixel tiles a step is at most 8 << 8 = 2048 units, so 5000 is
			// moved as 2048, 2048 and 904.
			for (int remainingX = dx; remainingX > 0 || remainingY > 0; remainingX -= stepX, remainingY -= stepY) {
				int tileX = Display.toPixel(this.posX);
				int tileY = Display.toPixel(this.posY);
				stepX = remainingX > maxStep << 8 ? maxStep << 8 : remainingX;
				stepY = remainingY > maxStep << 8 ? maxStep << 8 : remainingY;
				int newX = this.posX + stepX * this.moveIntentX;
				int newY = this.posY + stepY * this.moveIntentY;
				// keep inside the map
				if (Display.toPixel(newX) < margin) {
					newX = margin << 8;
				} else if (Display.toPixel(newX) > SpriteLayer.mapWidth(0) - margin) {
					newX = (SpriteLayer.mapWidth(0) - margin) << 8;
				}
				if (Display.toPixel(newY) < margin) {
					newY = margin << 8;
				} else if (Display.toPixel(newY) > SpriteLayer.mapHeight(0) - margin) {
					newY = (SpriteLayer.mapHeight(0) - margin) << 8;
				}
				this.setPosition(newX, newY);
				// centre of the tile the player started in
				if ((dir & 0x404) != 0) {
					// Snaps back to the centre of the tile the step started in; for example, with
					// 16-pixel tiles, y 37 becomes 32 + 8 = 40.
					tileY = tileY / TileMap.tileSize * TileMap.tileSize + halfTile;
				}
				if ((dir & 0x900) != 0) {
					tileY = tileY / TileMap.tileSize * TileMap.tileSize + halfTile;
				}
				if ((dir & 0x1010) != 0) {
					tileX = tileX / TileMap.tileSize * TileMap.tileSize + halfTile;
				}
				if ((dir & 0x2040) != 0) {
					tileX = tileX / TileMap.tileSize * TileMap.tileSize + halfTile;
				}

				// On collision, a sideways move keeps x and snaps y to the tile centre, and a
				// vertical move keeps y and snaps x. When neither is free, both are snapped.
				if (!GameState.noClip) {
					if (TileMap.isBlocked(Display.toPixel(this.posX), Display.toPixel(this.posY), 5)) {
						if ((dir & 0x3050) != 0) {
							if (!TileMap.isBlocked(Display.toPixel(this.posX), tileY, 5)) {
								this.setPixelY(tileY);
								return false;
							}
						}
						if ((dir & 0xd04) != 0) {
							if (!TileMap.isBlocked(tileX, Display.toPixel(this.posY), 5)) {
								this.setPixelX(tileX);
								return false;
							}
						}
						this.setPixel(tileX, tileY);
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Per-level MP cost (column 4) times level; for example, 12 × 3 = 36.
	 */
	public static int computeSkillCost(int skillId, int level) {
		return Skill.getValue(skillId, 4) * level;
	}

	/**
	 * Per-level value from column 5 times level.
	 */
	public static int computeSkillCooldown(int skillId, int level) {
		return Skill.getValue(skillId, 5) * level;
	}

	public final int getComboLevel() {return this.comboLevel;}

	/**
	 * The counter effect appears from the second hit and is restarted on later hits. Bonus tiers
	 * start at 5, 10, 20, 30 and 50 hits; below 5 the level keeps its previous value.
	 */
	public final void addCombo() {
		this.comboCount++;
		new StringBuffer().append("l\ufffd\ufffd").append(this.comboCount);
		if (comboCount >= 2) {
			if (this.comboEffect == null) {
				this.comboEffect = (Effect) Effect.spawnOn(40, this, this.comboCount);
				this.comboEffect.show();
			} else {
				this.comboEffect.restart();
			}
			this.comboEffect.setCount(this.comboCount);
		}

		if (this.comboCount >= 5 && this.comboCount < 10) {
			this.comboLevel = 10;
		} else if (this.comboCount >= 10 && this.comboCount < 20) {
			this.comboLevel = 20;
		} else if (this.comboCount >= 20 && this.comboCount < 30) {
			this.comboLevel = 35;
		} else if (this.comboCount >= 30 && this.comboCount < 50) {
			this.comboLevel = 50;
		} else if (this.comboCount >= 50) {
			this.comboLevel = 100;
		}
	}

	/**
	 * Based only on comboCount, with tiers at 20, 50, 150 and 200 hits.
	 */
	public final int getComboBonus() {
		int bonus;
		if (this.comboCount >= 200) {
			bonus = 500;
		} else if (this.comboCount >= 150) {
			bonus = 400;
		} else if (this.comboCount >= 50) {
			bonus = 300;
		} else if (this.comboCount >= 20) {
			bonus = 200;
		} else {
			bonus = 150;
		}

		return bonus;
	}

	public final void resetCombo() {
		this.comboCount = 0;
		this.comboLevel = 0;
	}

	/**
	 * Draws the counter at camera position plus config values 10 and 11. The red (0xFF0000) bonus
	 * text appears below it only while its display time lasts and comboLevel is positive.
	 */
	public final void renderCombo() {
		if (this.comboEffect != null) {
			MenuData config = this.comboEffect.data;
			int x = SpriteLayer.cameraX(0) + config.values[10];
			int y = SpriteLayer.cameraY(0) + config.values[11];
			this.comboEffect.setPixel(x, y);
			this.comboEffect.render();
			int duration = config.values[4];
			int remaining = duration - ((int) (Display.currentTime - this.comboEffect.startTime));
			if (remaining > duration) {
				remaining = duration;
			}

			if (remaining > 0) {
				int offset = 5;
				if (this.comboEffect.style == 1) {
					offset = 20;
				}

				int textY = config.values[11] + this.comboEffect.getHeight() + offset;
				if (this.comboLevel <= 0) {
					return;
				}

				Display.graphics.setColor(16711680);
				TextPainter.drawText(Display.graphics, new StringBuffer().append(Resources.getString(136)).append("+").append(this.comboLevel).append("%").toString(), 16, 232, textY + 2, 24);
			}
		}
	}

	/**
	 * Ignores duplicates and stops at six quests; a new quest gets an accept notice (status 4) if
	 * asked, and its HUD line.
	 */
	public final void addQuest(int questId, boolean showMessage) {
		if (quests == null) {
			quests = new Vector();
		}

		if (!hasQuest(questId)) {
			if (quests.size() >= 6) {
				return;
			}
			quests.addElement(new Integer(questId));
			if (showMessage) {
				pushQuestMessage(questId, 4);
			}
			this.buildQuestText(questId);
		}
	}

	/**
	 * Shows a completion notice (status 16), drops the HUD line, takes the quest's required items
	 * (columns 9 and 10) from the bag and resets its kill counter (column 25).
	 */
	public final void removeQuest(int questId) {
		if (quests == null) {
			return;
		}

		if (hasQuest(questId)) {
			quests.removeElement(new Integer(questId));
			pushQuestMessage(questId, 16);
			if (questTexts != null) {
				questTexts.remove(new Integer(questId));
				refreshQuestTexts();
			}

			int itemId = QuestManager.getValue(questId, 9);
			if (itemId > 0) {
				this.consumeItem(itemId, QuestManager.getValue(questId, 10));
			}

			int monsterId = QuestManager.getValue(questId, 11);
			if (monsterId >= 0) {
				QuestManager.setValue(questId, 25, 0);
			}
		}
	}

	/**
	 * Returns null when there are no quests; refresh writes 0 for every missing id.
	 */
	public static int[] getQuestIds() {
		if (quests == null) {
			return null;
		}

		int size = quests.size();
		if (size == 0) {
			return null;
		}

		int[] ret = new int[size];
		int i = 0;
		for (Enumeration enu = quests.elements(); enu.hasMoreElements(); i++) {
			ret[i] = ((Integer) enu.nextElement()).intValue();
		}

		return ret;
	}

	/**
	 * Ids of 0 or less are treated as not held.
	 */
	public static boolean hasQuest(int questId) {
		if (questId <= 0) {
			return false;
		}

		if (quests == null) {
			return false;
		}

		return quests.contains(new Integer(questId));
	}

	/**
	 * Scrolls one notice off more than 1200 ms after the last push or scroll.
	 */
	private void updateQuestMessages() {
		if (questMessages == null) {
			return;
		}
		messageClock = Display.currentTime;
		if (messageClock - questMessageTime > 1200L) {
			questMessageTime = messageClock;
			for (int i = 0; i < questMessages.length; i++) {
				if (i < questMessages.length - 1) {
					questMessages[i] = questMessages[i + 1];
				} else {
					questMessages[i] = null;
				}
			}
		}
	}

	// 任务提示消息
	private static void pushQuestMessage(int questId, int status) {
		// Fills the first empty line, or shifts the others up and writes the last line; only
		// accepted and completed statuses produce text.
		questMessageTime = Display.currentTime;
		if (questMessages == null) {
			questMessages = new String[4];
		}

		int nameIndex = QuestManager.getValue(questId, 0);
		for (int i = 0; i < questMessages.length; i++) {
			if (questMessages[i] == null) {
				if (QuestManager.isAccepted(status)) {
					questMessages[i] = "接受：" + Resources.getString(nameIndex);
					return;
				}
				if (QuestManager.isCompleted(status)) {
					questMessages[i] = "完成：" + Resources.getString(nameIndex);
				}
				return;
			}
		}
		for (int i = 0; i < questMessages.length; i++) {
			if (i < questMessages.length - 1) {
				questMessages[i] = questMessages[i + 1];
			} else if (QuestManager.isAccepted(status)) {
				questMessages[i] = "接受：" + Resources.getString(nameIndex);
			} else if (QuestManager.isCompleted(status)) {
				questMessages[i] = "完成：" + Resources.getString(nameIndex);
			}
		}
	}

	/**
	 * Builds one HUD line: quest name, item progress from countItem, kills from column 25, and
	 * stat progress from getStat for column 15 (99 excluded), followed by the description and the
	 * finished suffix 143.
	 */
	private void buildQuestText(int questId) {
		StringBuffer sb = new StringBuffer();
		sb.append("\\0任务 player01 BT：");
		int nameIndex = QuestManager.getValue(questId, 0);
		int descIndex = QuestManager.getValue(questId, 1);
		int itemId = QuestManager.getValue(questId, 9);
		int itemCount = QuestManager.getValue(questId, 10);
		int monsterId = QuestManager.getValue(questId, 11);
		int monsterCount = QuestManager.getValue(questId, 12);
		int playerProp = QuestManager.getValue(questId, 15);
		int propValue = QuestManager.getValue(questId, 16);
		QuestManager.getValue(questId, 2);
		sb.append("\\2").append(Resources.getString(nameIndex)).append("\\0，");
		if (itemId >= 0 && itemCount > 0) {
			int have = countItem(itemId);
			sb.append("物品：\\6").append(have).append("\\0/\\1")
					.append(itemCount).append("\\0");
		}
		if (monsterId >= 0 && monsterCount > 0) {
			int killed = QuestManager.getValue(questId, 25);
			sb.append("杀敌：\\6").append(killed).append("\\0/\\1")
					.append(monsterCount).append("\\0");
		}
		if (playerProp > 0 && propValue > 0 && playerProp != 99) {
			int current = getStat(playerProp);
			sb.append("等级：\\6").append(current).append("\\0/\\1")
					.append(propValue).append("\\0");
		}
		if (itemId >= 0 && itemCount > 0
				|| monsterId >= 0 && monsterCount > 0
				|| playerProp > 0 && propValue > 0 && playerProp != 99) {
			sb.append("，");
		}
		sb.append(ResourceStore.format(Resources.getString(descIndex)));
		if (QuestManager.isFinished(questId)
				&& (itemId > 0 && itemCount > 0
					|| monsterId > 0 && monsterCount > 0
					|| playerProp > 0 && propValue > 0)) {
			sb.append(Resources.getString(143));
		}
		if (questTexts == null) {
			questTexts = new Hashtable();
		}
		// Only six lines are kept; when six are already stored, a new quest gets no line.
		if (questTexts.size() >= 6) {
			return;
		}
		questTexts.put(new Integer(questId), sb.toString());
		refreshQuestTexts();
	}

	/**
	 * Hashtable key order decides the line order, not the order in which quests were added.
	 */
	private static void refreshQuestTexts() {
		if (questTexts == null) {
			HudRenderer.setMessage("");
			return;
		}

		Enumeration elements = questTexts.keys();
		String[] lines = new String[6];
		while (elements.hasMoreElements()) {
			Object key = elements.nextElement();
			String text = (String) questTexts.get(key);
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] == null) {
					lines[i] = text;
					break;
				}
			}
		}
		HudRenderer.messages = lines;
	}

	// 1:level 2:hp 3:mp
	public static int getStat(int propType) {
		// HP and MP here are base values, not current ones.
		if (propType == 1) {
			return level;
		}
		if (propType == 2) {
			return baseHp;
		}
		if (propType == 3) {
			return baseMp;
		}
		return 0;
	}

	/**
	 * Changes the stored value directly; adding to the level does not run onLevelUp.
	 */
	public static void addStat(int propType, int n) {
		if (propType == 1) {
			level += n;
			return;
		}
		if (propType == 2) {
			baseHp += n;
			return;
		}
		if (propType == 3) {
			baseMp += n;
		}
	}

	/**
	 * Values are clamped by the setters, and the player is returned to standing.
	 */
	public final void restoreHpMp(int hpValue, int mpValue) {
		this.setCurHp(hpValue);
		this.setCurMp(mpValue);
		this.setState(0);
	}

	/**
	 * Takes 30% of the exp earned in the current level and 10% of gold. For example, exp 2000 from
	 * a level start of 1000 loses 300. Gold of 5 loses 0, and when 10% would leave 0 or less, gold
	 * is set to 0. HP and MP are then refilled.
	 */
	public final void applyDeathPenalty() {
		int loseExp = (exp - levelStartExp) * 30 / 100;
		exp = exp - loseExp;
		this.addMessage(" ", 0);
		this.addMessage(String.valueOf(loseExp), 6);

		int loseGold = gold * 10 / 100;
		if (gold - loseGold > 0) {		// 金币足够减少
			gold = gold - loseGold;
			this.addMessage(String.valueOf(loseGold), 7);
		} else {
			gold = 0;
			this.addMessage(String.valueOf(gold), 7);
		}

		this.fillHpMp();
	}

	/**
	 * Hands item 86 to useBagItem, which removes one unit when its checks pass; 86 matches none of
	 * the effect ranges there.
	 */
	public final boolean tryUseReviveScroll() {
		if (hasItem(86)) {
			this.useBagItem(86);
			return true;
		}
		return false;
	}

	/**
	 * Below 20% of base HP, one HP potion (3, then 1, then 5) is used. When maxMp can cover
	 * lastSkillCost, MP potions (4, then 2, then 6) are used until mp reaches it or none remain.
	 * For example, base HP 500 gives a threshold of 100.
	 */
	private void autoUsePotions() {
		do {
			int threshold = baseHp * 20 / 100;
			if (hp < threshold) {
				if (hasItem(3)) {
					if (isUsableItem(3)) {
						useBagItem(3);
					}
				} else if (hasItem(1)) {
					if (isUsableItem(1)) {
						useBagItem(1);
					}
				} else if (hasItem(5) && isUsableItem(5)) {
					useBagItem(5);
				}
			}

			if (maxMp < lastSkillCost) {
				return;
			}

			if (mp >= lastSkillCost) {
				return;
			}

			if (hasItem(4)) {
				useBagItem(4);
			} else if (hasItem(2)) {
				useBagItem(2);
			} else if (hasItem(6)) {
				useBagItem(6);
			}
		} while ((hasItem(4) || hasItem(2) || hasItem(6)) && mp < lastSkillCost);
	}

	/**
	 * Shows Toast tip 0 for delayms, then puts the text in the current popup.
	 */
	public static void showNotice(String msg, int delayms) {
		Toast.show(3, 0, delayms);
		Popup.current.show(msg, 3);
	}

	/**
	 * params[4] picks the command: 1 casts skill params[1] at level 1 and releases it at once, 4
	 * passes params 0 to 3 to SaveManager, and 5 plays a sound.
	 */
	public final boolean runEventCommand(int[] params) {
		switch (params[4]) {
		case 1:
			if (params[1] > 0) {
				Skill.cast(this, null, params[1], 1).release();
				this.cutscenePlaying = true;
				this.cutsceneWaiting = false;
			}
			break;
		case 4:
			SaveManager.triggerEvent(params[1], params[2], params[3], params[0]);
			break;
		case 5:
			GameState.playSound(params[1], params[0], false);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Writes the save record in exactly the order and widths loadSaveData reads, after the 3-byte
	 * header that SaveManager fills.
	 */
	public final void refresh() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(new byte[3]);
			out.writeByte(level);
			out.writeInt(exp);
			out.writeInt(baseHp);
			out.writeInt(baseMp);
			out.writeShort(baseAttack);
			out.writeShort(baseDefense);
			out.writeByte(baseCritical);
			out.writeByte(baseEvasion);
			out.writeByte(baseResistance);
			out.writeByte(baseAccuracy);
			out.writeInt(gold);
			// Inactive buff slots are written as 0.
			for (int i = 0; i < 7; i++) {
				out.writeByte(getBuffType(i));
			}
			for (int i = 0; i < 4; i++) {
				out.writeByte(skillSlots[i][0]);
				out.writeByte(skillSlots[i][1]);
			}
			out.writeByte(extraSlots);
			// Empty pairs are written as id 0 and count 0, which addItemChecked turns away when
			// loading, so gaps do not come back.
			for (int j = 0; j < 48; j++) {
				boolean empty = getSlotItemId(j) <= 0 || getSlotAmount(j) == 0;
				out.writeShort(empty ? 0 : getSlotItemId(j));
				out.writeByte(empty ? 0 : getSlotAmount(j));
			}
			for (int i = 0; i < 3; i++) {
				out.writeByte(getSlotLevel(i));
			}
			for (int i = 0; i < 3; i++) {
				out.writeShort(equipSlots[i]);
			}
			int[] ids = getQuestIds();
			// Exactly six quest ints, padded with 0, which QuestManager.exists is expected to
			// reject when loading.
			for (int i = 0; i < 6; i++) {
				out.writeInt(ids != null && i < ids.length ? ids[i] : 0);
			}
		} catch (IOException e) {
			return;
		}
		SaveManager.save(bytes.toByteArray());
	}
}
