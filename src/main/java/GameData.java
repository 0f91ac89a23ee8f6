/**
 * The game's tables and texts.
 */
public class GameData {
    /**
     * Per skill and level (0 to 9): the attack damage of a timed hit and of a combined attack,
     * the defence taken off a defended blow, and the running count of successful attacks at which
     * the next level comes.
     */
    public static final byte[][][] skillStats = {
            {{3, 1, 4}, {4, 2, 8}, {5, 3, 12}, {6, 3, 16}, {7, 4, 20},
                    {8, 4, 24}, {9, 5, 28}, {10, 5, 32}, {11, 6, 36}, {12, 6, 127}},
            {{3, 2, 2}, {5, 3, 10}, {7, 4, 16}, {9, 5, 24}, {11, 6, 34},
                    {13, 7, 46}, {15, 8, 60}, {17, 9, 76}, {19, 10, 94}, {22, 12, 127}},
            {{8, 5, 3}, {10, 6, 6}, {12, 8, 12}, {14, 9, 20}, {16, 10, 30},
                    {18, 11, 42}, {20, 12, 56}, {22, 13, 72}, {24, 14, 90}, {27, 16, 127}}
    };
    /**
     * The health a skill gives at each level.
     */
    public static final int[][] skillHealth = {
            {60, 70, 80, 85, 90, 95, 100, 105, 110, 115},
            {70, 80, 90, 100, 105, 110, 115, 120, 120, 120},
            {90, 100, 105, 110, 115, 120, 120, 120, 120, 120}
    };
    /**
     * The skills' names, shown on the status screen.
     */
    public static final String[] skillNames = {"基本拳脚", "洪家拳", "无影脚"};
    /**
     * The levels' names, 0 to 9.
     */
    public static final String[] levelNames = {
            "未入门", "初学", "入门", "小成", "熟练", "精通", "大成", "化境", "宗师", "登峰造极"
    };
    /**
     * The five battle commands: attack, defend, combined attack, items, flee.
     */
    public static final String[] commandNames = {"攻击", "防御", "合击", "物品", "逃跑"};
    /**
     * Health and energy, as the battle status bar shows them.
     */
    public static final String[] statusLabels = {"体力", "内力"};
    /**
     * The five items, in the order useItem applies them.
     */
    public static final String[] itemNames = {"金创药", "大还丹", "金叶花", "人参", "灵芝"};
    /**
     * One line on each item for the item menu.
     */
    public static final String[] itemInfo = {
            "体力恢复10", "体力恢复20", "体力内力各加99", "体力恢复30", "内力恢复30"
    };
    /**
     * The help screen's lines; lines 0, 10, 23, 34 and 35 are headings.
     */
    public static final String[] helpText = {
            "【按键】",
            "方向键：行走、选择",
            "确认键或5键：确定",
            "左软键：打开菜单",
            "右软键：返回",
            "按住方向键连续行走",
            "轻按一下走一格",
            "面向人物按确认键",
            "交谈，确认键翻页",
            "踩到机关触发事件",
            "【菜单】",
            "地图上按左软键打开",
            "返回游戏：继续游戏",
            "查看状态：体力、",
            "内力、攻击、防御、",
            "武功、等级、次数",
            "保存游戏：存入手机",
            "载入游戏：读取存档",
            "开启或关闭音乐",
            "游戏帮助：本说明",
            "退出游戏：回到标题",
            "标题选继续游戏可读",
            "档，无档则开新游戏",
            "【战斗指令】",
            "左右键选指令确认",
            "攻击：消耗内力10",
            "防御：内力恢复10",
            "合击：与同伴合攻，",
            "消耗内力20",
            "物品：使用药品",
            "逃跑：有的战斗可逃",
            "两个对手时用方向键",
            "选目标，左软键取消",
            "打倒全部对手获胜",
            "【出手时机】",
            "【早了迟了都不行】",
            "攻击：方世玉冲到对",
            "手身前时按确认键",
            "防御：对手冲到身前",
            "时按确认键减伤害",
            "合击：同伴走出两步",
            "时按确认键",
            "每次命中计入次数，",
            "次数够了武功升级，",
            "体力随之回满",
            "左软键离开帮助"
    };
    /**
     * The four boxes of the ending.
     */
    public static final String[] endingText = {
            "方世玉与同伴击退强敌，终于走出山谷。",
            "师父传下的武功，他日夜勤练不辍。",
            "江湖路远，前面还有更多的对手在等着他。",
            "全剧终。多谢游玩！"
    };
}
