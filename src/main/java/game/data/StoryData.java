/*
 * Holds the game's fixed content as public static arrays: scene dialogue, credits and controls
 * text, a two-page intro, numeric frame tables, tiers of value pairs and a per-level stat table.
 * Nothing runs here, so other classes read the fields directly. All fields but one are non-final
 * arrays, so a change made through any reference is seen by every reader. Every table is looked up
 * by position alone, so inserting or reordering rows shifts each index that follows.
 */
package game.data;

/**
 * Declares no constructor or instance fields, so only the static members carry data.
 */
public class StoryData {
    public static String[][][] dialogue = {
            {   {"My ax will not","forgive you!You","are evil;you","even killed your","friend Malentine!"},
                {"Stupid dwarfs,","power rules all!","Only gnawing ","spirits can help","me win!"},
                {"You must pay for","what you\u2019ve done!"}
            },
            {   {"My prince Dylan,","what's happened?"},
                {"The dwarfs","betrayed us!Pick","up your sword and","kill them!"}
            },
            {   {"But the dwarfs","are our allies.","They will not","betray our","alliance"},
                {"Now they\u2019re our ","enemies!Listen to","my order:kill","them!"},
                {"We cannot do it!"}
            },
            {
                {"My loyal soldiers","we have destroyed","the death spirits","troop.Our victory","will lighten the","whole Balanm","continent!"}
            },
            {
                {"Dylan,corrupt","prince,Tahilan\u2019s","dryad has told me","of your shameful","deeds."},
                {"No,my graceful","lady,that's only","a small sacrifice","on my way to","victory."},
                {"You\u2019ve stained","your honor and","Tahilan's forest!"},
                {"Sword of gnawing","spirits,I hear","your desire.Drink","the blood of the","spirits!"}
            },
            {   {"Dare you spirits","hold me back?","How stupid!"},
                {"In the name of ","great Ellune,Holy","Lightning,please","hear my call,and","punish the evil","person who is","born in death!"}
            },
            {   {"Great Moon","Goddess,curse the","evil person!"},
                {"Save your breath,","I'd rather hear","your scream","before your death","that is the most","appealing melody!"}
            },
            {   {"Prince Dylan, you","must explain why ","you killed your ","allies! If you","betrayed the","alliance,the king","will not forgive","you!"},
                {"Rude fellows,go","to hell!I knight","of the death","spirit,will be","the new ruler","of Milans!"}
            },
            {   {"Are you nuts?","Do you know ","what you're","doing here?"},
                {"Yes,father,","King of Miluns!","You're old.I\u2019ll","take your throne!"},
                {"You are not my","son;you are a","demon!"}
            },
            {   {"You will regret","what you've done,","devil!"},
                {"I've already","lost my soul.Why","should I feel","regretful?"},
                {"In the name of","holy light,","please punish","the evil man!"}
            },
            {   {"Darn!My body\u2026is","losing energy\u2026"}
            },
            {  {"Young prince,","you seem to have","been wounded."},
               {"Who are you?"},
               {"I\u2019m nobody,but ","I know the fire","stone of ","Firebird Temple","will restore","your power"},
               {"You'll get","whatever you ","want,if I recover","my power."},
               {"Yes,my prince,","please follow me."}
            },
            {  {"Your Royal","Highness,there","are illusions in","the maze.You","cannot pass the","maze until the","proper time."},
               {"Nothing can stop","me and my gnawing","spirits!"}
            },
            {  {"Your Royal ","Highness,this is","the fire stone","which may ","restore your ","power!"},
               {"Wait and see,","you evil knights","I will come back","and massacre","Milans!"},
               {"I will back you","up,my prince!"}
            },
            {  {"Power, I\u2019m","touching the","darkness\u2019s power","once more!","Archmage,you will","be my first","sacrificial","offering to","establishing my","reign in Milans!"},
               {"No! My master,","you've promised","me"},
               {"You\u2019re only a","servant,how dare","you oppose your ","master's order?"}
            },
            {  {"Demon Dylan is","coming back!"},
               {"I return from ","hell to take","back all that\u2019s","mine!Nobody","can stop","me-Death Spirit","Knight Dylan!"}
            },
            {  {"Stop dreaming","about the land","of Milans!Corrupt","knight,confess"},
               {"Your blood is the","best trophy I","could receive!You","will admire my","power upon your","death!"}
            }
    };
    /**
     * Seven credit lines, each starting with a tab; four hold nothing but that tab and act as
     * blank spacer rows.
     */
    public static String[] credits = {
            "\t",
            "\tcontent afford:",
            "\tExample Studio",
            "\twww.studio.example",
            "\t",
            "\t",
            "\t"
    };
    /**
     * Ten lines, the first a header and the second an empty spacer. The eight bindings each give a
     * key followed by its action, with 2, 4, 6 and 8 for up, left, right and down.
     */
    public static String[] controls = {
            "Controls:",
            "",
            "2    up",
            "4    left",
            "6    right",
            "8    down",
            "5    attack/add points",
            "3    make magic",
            "9    shift magic",
            "right key  feature menu"
    };
    /**
     * Two intro pages of pre-split lines, 28 on the first and 16 on the second, so code that shows
     * a page has to handle lists of different lengths.
     */
    public static String[][] intro = {
            {
                    "The Death Spirit\u2019s",
                    "troop invaded the",
                    "Balanm continent.",
                    "Dylan, Prince of",
                    "Milans,led his",
                    "allies to fight",
                    "back,but more ghosts",
                    "joined the death",
                    "spirit\u2019s troop.",
                    "With fear and",
                    "determination,Dylan",
                    "followed the death",
                    "spirits to the ",
                    "source of the plague",
                    "Tahilan in the west",
                    "and pulled out the",
                    "sword of the curse",
                    "the gnawing spirit",
                    "However the gnawing",
                    "spirit swallowed ",
                    "Dylan\u2019s soul.So the",
                    "prince became the",
                    "leader of death",
                    "spirits troop\u2014The",
                    "Knight of the Death",
                    "Spirits,and killed",
                    "his close friend",
                    " Malentine."
            },
            {
                    "Confronting the",
                    "powerful dark",
                    "energy,the alliance",
                    "of humans,dwarfs",
                    "and spirits seemed",
                    "too weak. Milans",
                    "finally fell, and",
                    "was no longer the",
                    "shelter for humans",
                    "and their allies.",
                    "Dylan,Knight of the",
                    "Death Spirits,will",
                    "lead the Death ",
                    "Spirits troop to",
                    "ravage the Balanm",
                    "continent\u2026"
            }
    };
    /**
     * The only final field. Because it is a static final int set to a constant, Java copies the
     * value 8 into each class that uses it, so a change here needs those classes rebuilt as well.
     */
    public static final int blockSize = 8;
    /**
     * Thirteen entries, indexed by position. Entry 0 holds a single empty array. Every other entry
     * opens with a five-value row and follows it with rows made of one to three three-value
     * groups. For example {15,0,-12,20,0,-4,18,0,-22} holds the groups (15,0,-12), (20,0,-4) and
     * (18,0,-22). Code that reads rows past the first in steps of three depends on each such row
     * length being a multiple of three. Row counts run from 3 to 21 per entry, so the number of
     * rows cannot be treated as fixed.
     */
    public static byte[][][] animationFrames = {
            {
                    new byte[0]
            },
            {
                    {0,0,0,4,4},
                    {2,0,0},
                    {2,0,0},
                    {3,0,0},
                    {3,0,0},
                    {4,0,0},
                    {4,0,0}
            },
            {
                    {0,1,0,15,10},
                    {5,0,0},
                    {5,0,0},
                    {5,0,0}
            },
            {
                    {0,0,0,15,10},
                    {5,0,0,6,0,0},
                    {5,0,0,6,0,0},
                    {7,0,0},
                    {7,0,0}
            },
            {
                    {0,0,0,0,0},
                    {15,0,0},
                    {15,0,-12,19,-16,0},
                    {15,0,-12,20,0,-4},
                    {15,0,-12,20,0,-4,18,0,-22}
            },
            {
                    {0,0,0,0,0},
                    {22,0,-6,15,20,-12,16,0,-22},
                    {22,0,-6,17,-6,-35}
            },
            {
                    {0,0,0,60,6},
                    {21,0,-6,13,0,-20},
                    {21,0,-6,14,0,-20}
            },
            {
                    {20,0,0,32,4},
                    {10,0,0},
                    {11,5,0},
                    {11,5,0},
                    {11,5,0},
                    {12,0,0},
                    {12,5,-5}
            },
            {
                    {0,0,0,60,5},
                    {23,0,-21},
                    {23,0,-21},
                    {23,11,-26,23,40,-39,23,27,-52},
                    {23,43,-43,23,29,-55,23,64,-67},
                    {23,36,-60,23,64,-62},
                    {23,36,-60,23,64,-62}
            },
            {
                    {0,0,0,0,0},
                    {28,0,-6},
                    {29,0,-9},
                    {30,0,-10},
                    {31,0,-5},
                    {32,0,-12}
            },
            {
                    {20,0,0,50,4},
                    {9,0,-6},
                    {9,0,-6}
            },
            {
                    {15,0,0,40,4},
                    {33,0,0},
                    {33,0,0,34,-15,0},
                    {33,0,0,34,-15,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {33,0,0,34,-23,0,35,-30,0},
                    {34,0,0,35,-10,0}
            },
            {
                    {0,0,0,0,0},
                    {36,0,0},
                    {36,0,0},
                    {36,0,0},
                    {25,0,0},
                    {25,0,0},
                    {25,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {24,0,0},
                    {25,0,0},
                    {36,0,0}
            }
    };
    /**
     * Five tiers of seven int pairs. In each tier, pairs 1 and 2 are (a,0) and (-a,0), and pairs 3
     * to 6 are (b,c), (-b,c), (b,-c) and (-b,-c), so they mirror across both signs. Pair 0 repeats
     * a as its first value with a separate second value. a grows from tier to tier as 40, 50, 60,
     * 68 and 76. In tier 0, for example, a is 40, (b,c) is (20,10) and pair 0 is (40,20). An edit
     * to one pair breaks the mirroring unless its partners are changed to match.
     */
    public static int[][][] skillOffsets = {
            {
                    {40,20},
                    {40,0},
                    {-40,0},
                    {20,10},
                    {-20,10},
                    {20,-10},
                    {-20,-10}
            },{
            {50,15},
            {50,0},
            {-50,0},
            {30,15},
            {-30,15},
            {30,-15},
            {-30,-15}
    },{
            {60,20},
            {60,0},
            {-60,0},
            {40,18},
            {-40,18},
            {40,-18},
            {-40,-18}
    },{
            {68,25},
            {68,0},
            {-68,0},
            {45,22},
            {-45,22},
            {45,-22},
            {-45,-22}
    },{
            {76,30},
            {76,0},
            {-76,0},
            {50,25},
            {-50,25},
            {50,-25},
            {-50,-25}
    }
    };
    /**
     * Twenty rows of six ints. Column 0 rises by 50 from 2000, column 1 by 10 from 100, and
     * columns 2 and 3 are equal and rise by 1 from 10. In the last row these jump to 3000, 300 and
     * 30 rather than continuing to 2950, 290 and 29. Column 4 always equals the row index plus
     * one, so row 0 holds 1 and row 19 holds 20. Column 5 rises by 3500 from 1000 up to 29000 at
     * row 8, then goes to 34000, then rises by 6000 a row to 88000 at row 18, and ends at 999999.
     */
    public static int[][] levelStats = {
            {2000,100,10,10,1,1000},
            {2050,110,11,11,2,4500},
            {2100,120,12,12,3,8000},
            {2150,130,13,13,4,11500},
            {2200,140,14,14,5,15000},
            {2250,150,15,15,6,18500},
            {2300,160,16,16,7,22000},
            {2350,170,17,17,8,25500},
            {2400,180,18,18,9,29000},
            {2450,190,19,19,10,34000},
            {2500,200,20,20,11,40000},
            {2550,210,21,21,12,46000},
            {2600,220,22,22,13,52000},
            {2650,230,23,23,14,58000},
            {2700,240,24,24,15,64000},
            {2750,250,25,25,16,70000},
            {2800,260,26,26,17,76000},
            {2850,270,27,27,18,82000},
            {2900,280,28,28,19,88000},
            {3000,300,30,30,20,999999}
    };
}
