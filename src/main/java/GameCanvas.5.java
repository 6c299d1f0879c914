import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable
{
    public boolean key2Pressed = false;
    public boolean bool0 = false;
    public int drawFlag = 0;
    public boolean bool1 = false;
    public int frame = 0;
    public Image backgroundImage = null;
    public Image _tu = loadImage("/title.png");  //存储题图的图片
    public boolean firstRun = true;//是否正式开始
    public boolean battleActive = false;
    public midp midlet;
    public boolean dirty = false;
    public boolean redraw = true;
    public int[] layout = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 5, 2, 8, 13, 1};

    public int[] playerStats = null;//我方人物属性表
    public int[][] itemTable; //道具表
    public int[][] enemyTemplates;//怪物表
    public short[][] eventMap = null; //事件表
    public byte[] m = null;
    public byte[][] imageTable;
    public byte[][] monsterIndex;
    public byte[][] monsterMap;
    public byte[][] warpTable;
    public byte[][] escTable;
    public byte[][] magicTable;
    public byte[][][] mapLayers = null;
    public String mapName = null;  //读取地图名字使用
    public String[] dialogText = new String[265];//对话文字
    public String[] itemNames = new String[119];//物品名称表
    public String[] monsterNames = new String[68];//怪物名称表
    public int frameCounter = 0;
    public boolean needsRedraw = false;
    public int cursorIndex = 0;//指示器的位置
    public int pageIndex = 0;
    public int temp = 0;
    public Image[] charImages = new Image[27];
    public Image backBuffer = null;
    public Image[] mapPlane = new Image[40];
    public int keyFlags = 0;//按键累加值

    public void run()
    {
        frameCounter = 5;
        flushScreen();
        midlet.delay(1000);
        frameCounter = 6;
        flushScreen();
        midlet.delay(1000);
        frameCounter = 7;
        flushScreen();
        midlet.delay(1000);
        frameCounter = 8;
        flushScreen();

        for (int a = 0; a < 27; a++)
        {
            if(a == 8 | a== 9)
            {
            	charImages[a] =null;
            }
            else
            {
            	this.charImages[a] = loadImage(new StringBuffer().append("/chr")
            			.append(a).append(".png").toString());
            }
        }
        for (int i = 0; i < 40; i++)
        {
            mapPlane[i] = loadImage(new StringBuffer().append("/").append(i).append(".png").toString());
        }
        imageTable = readByteTable("/img.png");
        monsterIndex = readByteTable("/monidx.png");
        System.gc();

        dialogText[1]=new String(" \u0005-?...#$");
        dialogText[2]=new String("弟弟泳泳突然失踪#了，$原因可能是");
        dialogText[3]=new String("他在睡觉的#时候被强大的$力量控制了");
        dialogText[4]=new String("我是可怜的#被测试用的$小怪物");
        dialogText[5]=new String("终于高兴起来了#谢谢$");
        dialogText[6]=new String("和你青梅竹马的#阿雅$现在还好吗。");
        dialogText[7]=new String("以前的二个人常常#调皮捣蛋$被责骂。");
        dialogText[8]=new String("洞里危险，小心#$");
        dialogText[9]=new String("你的弟弟失踪了#还不敢快去找？$先去村口的洞穴");
        dialogText[10]=new String("锻炼锻炼，然后#去西边的姆阿一$打听，一定要小心。");
        dialogText[11]=new String("终于高兴起来了#谢谢$");
        dialogText[12]=new String("好像有能全体攻击#的武器$");
        dialogText[13]=new String("如果战斗失败，金钱#就会减半。欠债的$话，就会欠2倍的钱");
        dialogText[14]=new String("武器和防具#都有属性，如果装备$魔法防御值会上升。");
        dialogText[15]=new String("弟弟？没见过。南边#的洞穴里有个妖怪$可能抓走了你弟弟");
        dialogText[16]=new String("进入这个街道时#把宝石给丢了。$哎，算了。");
        dialogText[17]=new String("......#$");
        dialogText[18]=new String("啊，姐姐！#我怎么了？$好像做了个梦。");
        dialogText[19]=new String("怎么又想睡觉~~#嘿嘿，要救你的$弟弟，就去南边吧");
        dialogText[20]=new String("艾利吗？有块宝石#掉在了村子里，$谁找到就给谁。");
        dialogText[21]=new String("欢迎来到#当哈西$");
        dialogText[22]=new String("欢迎来到#姆阿一$");
        dialogText[23]=new String("北，艾而西德#南，艾而西普$");
        dialogText[24]=new String("当哈西有人找你。#去了以后，我就让$你过去。");
        dialogText[25]=new String("欢迎来到#艾而西德$");
        dialogText[26]=new String("使用宝石以后#好像可以学会$魔法。");
        dialogText[27]=new String("魔法可是很具有#威力的哦。$");
        dialogText[28]=new String("要去南边？南边#有三个洞穴。$其中只有一个可以");
        dialogText[29]=new String("通往南边的村子#去那里看看吧。$");
        dialogText[30]=new String("不知道孙子小和#现在情况如何$有些担心");
        dialogText[31]=new String("好像说去寻找什么#稀有的武器$就出去旅行了。");
        dialogText[32]=new String("欢迎来到#艾而哈拉$");
        dialogText[33]=new String("我是小和#哎？$爷爷挺担心你");
        dialogText[34]=new String("对了#告诉你些有用的事。$道具分为三种。");
        dialogText[35]=new String("分别是使用后#就会有效果的东西，$能卖很高价的东西，");
        dialogText[36]=new String("#能装备的东西。$");
        dialogText[37]=new String("没事就来找老大？#老大很生气，后$果很严重，不见！");
        dialogText[38]=new String("艾而哈拉的塔楼吗?#那好，但是$不保证生命安全哦。");
        dialogText[39]=new String("在另一个洞穴里的#老大说:'这里$谁都不能通过。'");
        dialogText[40]=new String("如果有老大的许可#就允许通过。$");
        dialogText[41]=new String("塔楼中的火妖精#打算把艾而哈拉变成$一片火海。");
        dialogText[42]=new String("请阻止她，#拜托了...$");
        dialogText[43]=new String("火精灵的房间#$");
        dialogText[44]=new String("你的弟弟在哪？#哈哈！！打败我，$我就告诉你。");
        dialogText[45]=new String("我输了。#你的弟弟在东边$的洞穴里。");
        dialogText[46]=new String("我能给我旁边的精灵#赋予$生命。");
        dialogText[47]=new String("火的精灵？#请自已努力$吧....");
        dialogText[48]=new String("姐姐，我怎么刚才#睡觉了？梦里我$好厉害哦.感觉");
        dialogText[49]=new String("自己成为了强大的#怪兽，具有强大的$力量.姐姐,有个");
        dialogText[50]=new String("声音叫我去达斯内#一斯大陆,我去了$哦,姐姐,再见.");
        dialogText[51]=new String("欢迎光临#艾而西普$");
        dialogText[52]=new String("你正在找你的#弟弟？东边塔楼里$的火精灵");
        dialogText[53]=new String("可能有消息。#$");
        dialogText[54]=new String("还会见面的，#小和。$");
        dialogText[55]=new String("砂和种子都能卖高价#什么元素$可提高相应的力量。");
        dialogText[56]=new String("想要稀有武器的情报#得到的净是$毫不相关的情报。");
        dialogText[57]=new String("岩石背面#好像掉落着什么东西$可是路上有人挡着");
        dialogText[58]=new String("不能去取啊。#$");
        dialogText[59]=new String("东边的洞穴里有精#灵挡着路，在这里$停下来真是麻烦。");
        dialogText[60]=new String("这次#真的是很$对不起。");
        dialogText[61]=new String("啊！难道是艾利？#我是你$儿时的伙伴。");
        dialogText[62]=new String("小的时候和你#一起调皮捣蛋$而被责骂。");
        dialogText[63]=new String("玩寻宝游戏时#在墙上打了个洞，$把不知道");
        dialogText[64]=new String("从哪给拣到的道具#藏进去。$");
        dialogText[65]=new String("北面塔上的#火之妖精似乎$在预谋着什么。");
        dialogText[66]=new String("得到光#拥有黑暗$");
        dialogText[67]=new String("冰之学校#$");
        dialogText[68]=new String("雷之学校#$");
        dialogText[69]=new String("那么开始上课。#艾利$请打开教科书。");
        dialogText[70]=new String("做的真不错。#坛子里准备了$奖品。");
        dialogText[71]=new String("欢迎光临#艾而特瓦$");
        dialogText[72]=new String("又见面了。#小和。$上次路过");
        dialogText[73]=new String("艾而哈拉时，村长#不在吧$好像出去");
        dialogText[74]=new String("了吧？#现在再去一次$看看。");
        dialogText[75]=new String("终于得到稀有武器#的情报了。$哎。想听吗？");
        dialogText[76]=new String("那么能接受#?我的请求$吗？");
        dialogText[77]=new String("希望转告#爷爷$我现在很好。");
        dialogText[78]=new String("好啊。#我想你是知道的。$艾而西德。");
        dialogText[79]=new String("啊，小和#还好吗。$");
        dialogText[80]=new String("麻烦您特意#来这跑一次$真是不好意思。");
        dialogText[81]=new String("听村长说#有一把虹色之剑$好像比");
        dialogText[82]=new String("神魔王的武器#更强。$我现在寻找的");
        dialogText[83]=new String("正是这个。#恩恩。$那么就去找吧。");
        dialogText[84]=new String("没有许可的人#是禁止入内的。$毛尔");
        dialogText[85]=new String("我是村长毛尔#这里$以前是个港口城市。");
        dialogText[86]=new String("但是不知道是#建造者的原因还是$容量的原因");
        dialogText[87]=new String("所以船就没有了。#还好通过$地下通道");
        dialogText[88]=new String("就能到达斯内一斯#大陆，因为会有妖怪$出现非常危险。");
        dialogText[89]=new String("所以必须学习新的#魔法,如果不变$的更强一些,就麻烦");
        dialogText[90]=new String("了。#$");
        dialogText[91]=new String("恩。想进魔法#学校？好吧$去看看。");
        dialogText[92]=new String("想进魔法学校#需要毛尔毛尔$村长的许可。");
        dialogText[93]=new String("哈哈。你拜访这个村#庄的时候，我去旅行$了，不在村子里。");
        dialogText[94]=new String("那真是#不好意思啊。$");
        dialogText[95]=new String("啊。艾利！#我住在这个$村庄里。");
        dialogText[96]=new String("南面的塔楼上#有个魔法学校。$好像很有意思。");
        dialogText[97]=new String("去看看吧。#$");
        dialogText[98]=new String("我要是再#年轻一些$就去魔法学校");
        dialogText[99]=new String("学习魔法。#$");
        dialogText[100]=new String("恩？听说过#虹色的剑？$是吗是吗。那么");
        dialogText[101]=new String("我们先聊聊#?关于虹色之剑吧$在这个世界里");
        dialogText[102]=new String("“虹之色”拥有#很大的$力量。");
        dialogText[103]=new String("虽不太清楚颜色#分界线，但好像$和强大力量");
        dialogText[104]=new String("有关联。#我就不太清楚$更多的事了。");
        dialogText[105]=new String("不光是虹色之剑，#衣服，腕轮，发饰还$有鞋，魔法什么的。");
        dialogText[106]=new String("又见面了。#前面有人挡着$不能通过。");
        dialogText[107]=new String("就算打招乎，#也不回答。$");
        dialogText[108]=new String("这么说来，#要得到虹之装备$的话，如果不掌握");
        dialogText[109]=new String("某种能力。#是不行的。$我为了得到力量，");
        dialogText[110]=new String("需要最强的#武器...$不知道什么原因");
        dialogText[111]=new String("...姐姐...#我...不$想...睡...觉");
        dialogText[112]=new String("我在睡觉的时候#身体好像会$自己动");
        dialogText[113]=new String("所以努力坚持#不要睡着$但没用。");
        dialogText[114]=new String("这次一定努力#不要睡着。$");
        dialogText[115]=new String("如果觉的我很强，#那么我肯定有$你所缺少的东西");
        dialogText[116]=new String("吧#$");
        dialogText[117]=new String("就算有不足，#只要有能弥补的$东西");
        dialogText[118]=new String("就好了。#$");
        dialogText[119]=new String("那么#开始$最终的战斗！");
        dialogText[120]=new String("真的很努力啊#之前所经历的事情$是你的成人仪式");
        dialogText[121]=new String("#是这个世界里$谁都会经历的事情。");
        dialogText[122]=new String("#可是。在梦中$的体验，");
        dialogText[123]=new String("大多数的人#都没有记忆。但是$在记忆深处");
        dialogText[124]=new String("还是有残留的。#你还$记得吗？");
        dialogText[125]=new String("哎！为什么说话#方式$像女人？");
        dialogText[126]=new String("因为我是未来的你。#$");
        dialogText[127]=new String("具体的说#我是你的灵魂。$因为超越时空");
        dialogText[128]=new String("才变成这个样子,#真正的样子完全是$普通的男人。");
        dialogText[129]=new String("#辛苦了$");
        dialogText[130]=new String("哈哈，你也#试着体验一下$那个仪式吧。");
        dialogText[131]=new String("请好好努力。#$");
        dialogText[132]=new String("还想确定自己的#力量吗？$那好，开始了。");
        dialogText[133]=new String("#怎么样？$");
        dialogText[134]=new String("找你的弟弟?哈哈,#他现在在我的主人$天空之龙手里");
        dialogText[135]=new String("我输了.后面有些#东西送给你.主人$在鸣人之塔.");
        dialogText[136]=new String("欢迎光临#家哈马$");
        dialogText[137]=new String("欢迎光临#马乃依科$");
        dialogText[138]=new String("欢迎光临#博克尔$");
        dialogText[139]=new String("我叫林林，#这个村庄的村长。$恩。仪式？");
        dialogText[140]=new String("什么事啊。#感觉好像$忘了什么。");
        dialogText[141]=new String(".....#不好意思$怎么都想不出来。");
        dialogText[142]=new String("不过可以告诉你#一件别的事情。$");
        dialogText[143]=new String("村子附近#建造的那座斯内克塔$非常恐怖。");
        dialogText[144]=new String("好像有非常恐怖的#东西。但不知道那$里面是什么。");
        dialogText[145]=new String("不过要小心#可能有什么超$可怕的妖怪。");
        dialogText[146]=new String("鸣人之塔?#那是个恐怖的地方$,我不知道怎么");
        dialogText[147]=new String("去那里.#马乃依科应该$有人知道的。");
        dialogText[148]=new String("还是算了#并不是什么恶意$而是那样还能成为");
        dialogText[149]=new String("美好的记忆。#努力吧，我会从背后$支持你的。");
        dialogText[150]=new String("哦！又见面了。#$");
        dialogText[151]=new String("最强的装备，防具#的确是虹之装备，$但是考虑到效果");
        dialogText[152]=new String("也有其他很有魅力的#东西。即使没有$魅力的东西，");
        dialogText[153]=new String("让其发挥出惊人的#效果，也是$");
        dialogText[154]=new String("一种学习吧？#$");
        dialogText[155]=new String("我为了寻找#行踪不明的双亲$踏上了旅程。");
        dialogText[156]=new String("是吗。你为了找#你弟弟$而旅行的？");
        dialogText[157]=new String("如果能平安找到#的话就好了$恩，虽已经找到");
        dialogText[158]=new String("就马上不见了？#这下麻烦了！$");
        dialogText[159]=new String("是吗？现在不是以#寻找弟弟为目的，$目的是察清弟弟");
        dialogText[160]=new String("消失的原因.鸣人#之塔,顺着村子$右边的地道走吧。");
        dialogText[161]=new String("让我教给你些有意思#的话吧。以后$一定会有用的。");
        dialogText[162]=new String("“要想骗敌人，#先欺骗自己”$");
        dialogText[163]=new String("虽然毫无道理#不过老爸$和爷爷");
        dialogText[164]=new String("都是自信满满的#这么说。$");
        dialogText[165]=new String("姐姐，#就是说我没有变成$一个坏孩子吧。");
        dialogText[166]=new String("而是为了姐姐的成人#仪式，我才被控制的。$");
        dialogText[167]=new String("龙姐姐是#这么说的。$");
        dialogText[168]=new String("如果道歉的话#就原谅你$恩！");
        dialogText[169]=new String("如果还想试试力量#的话就请打声招呼吧$我在这里等着");
        dialogText[170]=new String("还会见面的！虽然我#装备着只比虹之装备$差一点。");
        dialogText[171]=new String("但还是没#打败他，$还是不太会使用");
        dialogText[172]=new String("弱小一点的装备#$");
        dialogText[173]=new String("这个村子里#净卖些很恐怖的东西$就算有些害怕");
        dialogText[174]=new String("但来到这还是很好#吧$");
        dialogText[175]=new String("这里是边远地区#，虽然很勉强，但是$大家还是来到这里啊.");
        dialogText[176]=new String("真是不错#虹之装备也$放在这里");
        dialogText[177]=new String("前方是新天地#「怪物乐园」$");
        dialogText[178]=new String("如果现在觉的#打不过的话$以后在试试如何");
        dialogText[179]=new String("欢迎光临#怪物乐园$");
        dialogText[180]=new String("欢迎光临#达一那帕克$");
        dialogText[181]=new String("神龙之城#「王者城堡」$");
        dialogText[182]=new String("姐姐#努力吧.$");
        dialogText[183]=new String("这里是#鸣人之塔$");
        dialogText[184]=new String("如果找齐#虹色装备，就会得到$虹色力量。");
        dialogText[185]=new String("如果只能在#水面上走一步。$那虹便是不安定的");
        dialogText[186]=new String("有时力量#很快就会消失。$到那时朝着海");
        dialogText[187]=new String("冲刺#就可以了。$");
        dialogText[188]=new String("试着从#单哈西的东面$来到鸣人岛。");
        dialogText[189]=new String("然后再从鸣人岛的东面#......去了$以后，很有趣的。");
        dialogText[190]=new String("你知道吗？#听说最近利特$的魔法力上升");
        dialogText[191]=new String("了。#选择去过的$街道的村庄。");
        dialogText[192]=new String("能去那里#是最近的事$升了级的人");
        dialogText[193]=new String("再去旅行#一次$不是很好吗。");
        dialogText[194]=new String("知道吗？#好像在当哈西村$有卖能提高魔法值");
        dialogText[195]=new String("的道具#吧。这世界$变的真是了不起。");
        dialogText[196]=new String("西面的桥#坏了，过不去。$龙神和孩子吵架");
        dialogText[197]=new String("时常常会#变成这样。$");
        dialogText[198]=new String("这么说来造桥#的名人是，好像在$博克尔...");
        dialogText[199]=new String("对了对了#龙神好像$在某个地方。");
        dialogText[200]=new String("因拥有极强的力量#常人是$没办法去");
        dialogText[201]=new String("的地方。#$");
        dialogText[202]=new String("哪里好像有#和一般人不一样$能使用魔法的怪物。");
        dialogText[203]=new String("终于找到#虹色之剑了。没想到$在海里。。。");
        dialogText[204]=new String("我的确是#造桥的名人。$有何贵干？");
        dialogText[205]=new String("是想让我修桥#吧，明白了！$在桥那边等等我");
        dialogText[206]=new String("因材料不足#不能修复$原状。请谅解。");
        dialogText[207]=new String("我是神龙公主#如果胜了我，就让你$见我妈妈。");
        dialogText[208]=new String("我输了，就把你带到#妈妈$那里去。");
        dialogText[209]=new String("还想玩玩吗？#$");
        dialogText[210]=new String("遗憾。。。#下次再玩吧$");
        dialogText[211]=new String("真开心#给你一个好东西。$");
        dialogText[212]=new String("我是神龙女王。#你想在挑战之旅中$和最强的人战斗吧");
        dialogText[213]=new String("这个世界上最强的是#神龙王，如果战胜我$就让你见他。");
        dialogText[214]=new String("你好强#欢迎下次再来玩$吧。");
        dialogText[215]=new String("还会再见面#的吧？$");
        dialogText[216]=new String("啊！#有别的事了。以后$再谈吧");
        dialogText[217]=new String("你来玩了几次了，#给你一个$好东西吧。");
        dialogText[218]=new String("这是，是给你#准备的。你会$喜欢吗？");
        dialogText[219]=new String("我的确是#最强的龙神$王，想和我争高低");
        dialogText[220]=new String("吗？#哈哈哈，但$是有一个条件。");
        dialogText[221]=new String("我和儿子吵架#了，希望你能$把我儿子带到这来");
        dialogText[222]=new String("#如果带过$来了，到那时");
        dialogText[223]=new String("我就和你比试。#怎么样？$");
        dialogText[224]=new String("对了。坏了的桥#修好了。$");
        dialogText[225]=new String("恩？把我带回#城里？$我不会轻意回去的！");
        dialogText[226]=new String("恩，如果能#打败城里的六个$魔人的话");
        dialogText[227]=new String("到是可以考虑。#如果作好准备的话$就告诉我。");
        dialogText[228]=new String("连着#打败六个$魔人？");
        dialogText[229]=new String("作好准备了吗？#$");
        dialogText[230]=new String("惨败了。#$");
        dialogText[231]=new String("下一个对手，#比我还强呢。$努力吧。");
        dialogText[232]=new String("听说准备好了？#$");
        dialogText[233]=new String("你胜了啊#$");
        dialogText[234]=new String("下一个对手#很强$努力吧。");
        dialogText[235]=new String("想和我们六个魔人#战斗并胜利$真是厉害。");
        dialogText[236]=new String("啊。打败六个魔人，#厉害厉害。$说好了，");
        dialogText[237]=new String("回到城里，你在#说什么！说如果打败$六个魔人");
        dialogText[238]=new String("就可以考虑考虑#的。没说要$回去啊。");
        dialogText[239]=new String("好痛痛痛（泪#我明白了，回$城了...");
        dialogText[240]=new String("这么说来#你还挺强的。$你叫什么名字？");
        dialogText[241]=new String("是吗?叫艾利#还是回城吧.$");
        dialogText[242]=new String("喂.艾利#和我约会吧！$");
        dialogText[243]=new String("是吗....#我一直$等着你???！");
        dialogText[244]=new String("谢谢你#让我很开心。下次$还能见面吗?");
        dialogText[245]=new String("多亏了你#我可以和儿子说话$并合好了.");
        dialogText[246]=new String("可是,你突然#变的听话了，发生$什么了？");
        dialogText[247]=new String("是啊,#都说好了,$实现你的愿望,");
        dialogText[248]=new String("我们开始比试吧#如果准备好了的话$就给我打声招呼.");
        dialogText[249]=new String("那我们就#开始比试吧$");
        dialogText[250]=new String("是啊,如果状态#很好的话就$请来吧。");
        dialogText[251]=new String("麻烦了!#这个强大力量$超越了人类的极限,");
        dialogText[252]=new String("你前世有可能是#神兽。这就是$儿子就变的很听话");
        dialogText[253]=new String("理由。#儿子。。$哈哈哈哈");
        dialogText[254]=new String("还没有结束#对不起$如果这就是我全部");
        dialogText[255]=new String("的力量#那神兽$也太没面子了。");
        dialogText[256]=new String("让我们再比试#一次吧？$");
        dialogText[257]=new String("恩！？还想向我#挑战？$");
        dialogText[258]=new String("好像又会#输掉....$");
        dialogText[259]=new String("如果想的话#就来吧。$");
        dialogText[260]=new String("啊。总算保住了#面子$。");
        dialogText[261]=new String("但是什么都不管用。#$");
        dialogText[262]=new String("是吧是吧?#$"); 
        dialogText[263]=new String("啊！#能看到我吗？$"); 
        dialogText[264]=new String("");
        itemNames[1] = new String("棒子");
        itemNames[2] = new String("小刀");
        itemNames[3] = new String("棍棒");
        itemNames[4] = new String("铜剑");
        itemNames[5] = new String("鞭子");
        itemNames[6] = new String("长枪");
        itemNames[7] = new String("石弓");
        itemNames[8] = new String("铁剑");
        itemNames[9] = new String("链锁");
        itemNames[10] = new String("斧");
        itemNames[11] = new String("钢剑");
        itemNames[12] = new String("银斧");
        itemNames[13] = new String("金斧");
        itemNames[14] = new String("锁链镰刀");
        itemNames[15] = new String("锁链球");
        itemNames[16] = new String("名剑克洛");
        itemNames[17] = new String("名刀拉克");
        itemNames[18] = new String("妖枪阿特洛");
        itemNames[19] = new String("火炎轮");
        itemNames[20] = new String("仙人棒");
        itemNames[21] = new String("火之剑");
        itemNames[22] = new String("冰之剑");
        itemNames[23] = new String("雷之剑");
        itemNames[24] = new String("光之剑");
        itemNames[25] = new String("暗之剑");
        itemNames[26] = new String("天使之弓");
        itemNames[27] = new String("女神之剑");
        itemNames[28] = new String("魔王之爪");
        itemNames[29] = new String("神之杖");
        itemNames[30] = new String("虹色之剑");
        itemNames[31] = new String("背心");
        itemNames[32] = new String("大衣");
        itemNames[33] = new String("铁甲衣");
        itemNames[34] = new String("铁铠");
        itemNames[35] = new String("守护之铠");
        itemNames[36] = new String("炎之铠");
        itemNames[37] = new String("妖精之衣");
        itemNames[38] = new String("神秘的衣服");
        itemNames[39] = new String("太阳之衣");
        itemNames[40] = new String("虹色之衣");
        itemNames[41] = new String("编织手环");
        itemNames[42] = new String("镯子");
        itemNames[43] = new String("青铜护手");
        itemNames[44] = new String("青铜盾");
        itemNames[45] = new String("银之护手");
        itemNames[46] = new String("金之腕轮");
        itemNames[47] = new String("力量护手");
        itemNames[48] = new String("闪电护手");
        itemNames[49] = new String("未来手镯");
        itemNames[50] = new String("虹色手镯");
        itemNames[51] = new String("皮制帽子");
        itemNames[52] = new String("猫耳帽子");
        itemNames[53] = new String("假发");
        itemNames[54] = new String("铁头盔");
        itemNames[55] = new String("银头盔");
        itemNames[56] = new String("冰之帽子");
        itemNames[57] = new String("妖精的帽子");
        itemNames[58] = new String("天使之轮");
        itemNames[59] = new String("女神之冠");
        itemNames[60] = new String("虹色发饰");
        itemNames[61] = new String("布鞋");
        itemNames[62] = new String("拖鞋");
        itemNames[63] = new String("皮鞋");
        itemNames[64] = new String("厚底靴子");
        itemNames[65] = new String("流行鞋");
        itemNames[66] = new String("回忆之鞋");
        itemNames[67] = new String("流星之鞋");
        itemNames[68] = new String("暗之鞋");
        itemNames[69] = new String("时空之鞋");
        itemNames[70] = new String("虹色之鞋");
        itemNames[71] = new String("药草");
        itemNames[72] = new String("回复药");
        itemNames[73] = new String("超回复药");
        itemNames[74] = new String("妖精之药");
        itemNames[75] = new String("天使之药");
        itemNames[76] = new String("女神之药");
        itemNames[77] = new String("桃色砂");
        itemNames[78] = new String("银色砂");
        itemNames[79] = new String("金色砂");
        itemNames[80] = new String("桃色种子");
        itemNames[81] = new String("银色种子");
        itemNames[82] = new String("生命宝石");
        itemNames[83] = new String("炎之宝石");
        itemNames[84] = new String("冰之宝石");
        itemNames[85] = new String("雷之宝石");
        itemNames[86] = new String("虹之宝石");
        itemNames[87] = new String("光之宝石");
        itemNames[88] = new String("暗之宝石");
        itemNames[89] = new String("记忆宝石");
        itemNames[90] = new String("大地宝石");
        itemNames[91] = new String("金色种子");
        itemNames[92] = new String("银碎片");
        itemNames[93] = new String("金碎片");
        itemNames[94] = new String("银块");
        itemNames[95] = new String("金块");
        itemNames[96] = new String("力元素");
        itemNames[97] = new String("守护元素");
        itemNames[98] = new String("速度元素");
        itemNames[99] = new String("知识元素");
        itemNames[100] = new String("生命元素");
        itemNames[101] = new String("魔力元素");
        itemNames[102] = new String("生命知识");
        itemNames[103] = new String("炎的知识");
        itemNames[104] = new String("冰的知识");
        itemNames[105] = new String("雷的知识");
        itemNames[106] = new String("虹的知识");
        itemNames[107] = new String("光的知识");
        itemNames[108] = new String("暗的知识");
        itemNames[109] = new String("超级回复药");
        itemNames[110] = new String("完全回复药");
        itemNames[111] = new String("女神的秘药");
        itemNames[112] = new String("女神的祝福");
        itemNames[113] = new String("超魔力之元素");
        itemNames[114] = new String("公主裙");
        itemNames[115] = new String("遮阳伞");
        itemNames[116] = new String("科学力量");
        itemNames[117] = new String("科学知识");
        itemNames[118] = new String("科学的步伐");
        monsterNames[1] = new String("史莱姆");
        monsterNames[2] = new String("蝙蝠");
        monsterNames[3] = new String("变异史来姆");
        monsterNames[4] = new String("玫瑰小兵");
        monsterNames[5] = new String("蝎子");
        monsterNames[6] = new String("热史来姆");
        monsterNames[7] = new String("红鬼");
        monsterNames[8] = new String("火热史来姆");
        monsterNames[9] = new String("寒冰史来姆");
        monsterNames[10] = new String("机器人");
        monsterNames[11] = new String("8级炎之战士");
        monsterNames[12] = new String("14级炎之战士");
        monsterNames[13] = new String("18级炎之战士");
        monsterNames[14] = new String("22级炎之战士");
        monsterNames[15] = new String("40级炎之战士");
        monsterNames[16] = new String("菠萝史来姆");
        monsterNames[17] = new String("玫瑰队长");
        monsterNames[18] = new String("独角兽");
        monsterNames[19] = new String("吸血蝙蝠");
        monsterNames[20] = new String("蓝鬼");
        monsterNames[21] = new String("红蝎子");
        monsterNames[22] = new String("冷静的独角兽");
        monsterNames[23] = new String("蓝色蝙蝠");
        monsterNames[24] = new String("蓝色蝎子");
        monsterNames[25] = new String("机器人");
        monsterNames[26] = new String("绿蝙蝠");
        monsterNames[27] = new String("独角兽雷电");
        monsterNames[28] = new String("绿蝎子");
        monsterNames[29] = new String("钛史来姆");
        monsterNames[30] = new String("迷惑的蝎子");
        monsterNames[31] = new String("红色机器");
        monsterNames[32] = new String("银蝎子");
        monsterNames[33] = new String("金独角兽");
        monsterNames[34] = new String("金蝎子");
        monsterNames[35] = new String("银之机器");
        monsterNames[36] = new String("玫瑰统领");
        monsterNames[37] = new String("恶魔");
        monsterNames[38] = new String("黄金机器");
        monsterNames[39] = new String("铠之骑士");
        monsterNames[40] = new String("桃色肩章");
        monsterNames[41] = new String("生命精灵");
        monsterNames[42] = new String("火之精灵");
        monsterNames[43] = new String("冰之精灵");
        monsterNames[44] = new String("雷之精灵");
        monsterNames[45] = new String("天空之龙");
        monsterNames[46] = new String("火之精灵");
        monsterNames[47] = new String("水珠");
        monsterNames[48] = new String("白色蝙蝠");
        monsterNames[49] = new String("玫瑰恶鬼");
        monsterNames[50] = new String("影之双子星");
        monsterNames[51] = new String("暗之巨人");
        monsterNames[52] = new String("冲刺");
        monsterNames[53] = new String("黑色卡片");
        monsterNames[54] = new String("龙之记号");
        monsterNames[55] = new String("独角兽之影");
        monsterNames[56] = new String("生命的开始");
        monsterNames[57] = new String("莉莉安");
        monsterNames[58] = new String("墨菲斯特");
        monsterNames[59] = new String("红之骑士");
        monsterNames[60] = new String("闪电");
        monsterNames[61] = new String("聪明人");
        monsterNames[62] = new String("神龙王");
        monsterNames[63] = new String("神龙女王");
        monsterNames[64] = new String("神龙姬");
        monsterNames[65] = new String("神龙王子");
        monsterNames[66] = new String("猫妖");
        monsterNames[67] = new String("波斯猫");
        System.gc();
		try 
		{
			playerStats = new int[600];
			
			mapLayers = new byte[5][][];
			
			warpTable = readByteTable("/WARP.png");
			escTable = readByteTable("/ESC.png");
			itemTable = readIntTable("/ITEM.png");
			eventMap = readShortTable("/evmap.png");
			magicTable = readByteTable("/magic.png");
			monsterIndex = readByteTable("/monidx.png");
			monsterMap = readByteTable("/monmap.png");
			enemyTemplates = readIntTable("/mondef.png");
		} catch (Exception exception) {
		       exception.printStackTrace();
		}
        System.gc();
        needsRedraw = true;
        flushScreen();
        long lastTick = 0L;
        while(true)
        {
             long currentTime= System.currentTimeMillis();
           
             if(currentTime - lastTick < 20L)
             {
            	 midlet.delay(10);
             }
             else
             {
                  lastTick = currentTime;
                  int keys = keyFlags;
                  if(needsRedraw)
                  {
                      switch(layout[5])
                      {
                      default:
                          break;

                      case 1:
                          try
                          {
                              handleKeyState(keys);
                          }
                          catch(Exception exception)
                          {
                              exception.printStackTrace();
                          }
                          break;

                      case 0:
                          keyFlags = 0x0000;
                          try
                          {
                         	 {
                                      System.out.println("go = " + key2Pressed);
                                      if((keys & 0x1000) != 0)
                                      { //cursorIndex左移
                                          cursorIndex--;
                                          if(cursorIndex < 0)
                                              cursorIndex = 3;
                                          flushScreen();
                                      }
                                      if(keys == 0x8000)
                                      { //cursorIndex右移
                                          cursorIndex++;
                                          if(cursorIndex > 3)
                                              cursorIndex = 0;
                                          flushScreen();
                                      }
                                      if(keys == 0x10000 || key2Pressed)
                                      {
                                              System.out.println("10000");
                                              switch(cursorIndex)
                                          {
                                   
                                          case 2:
                                              frameCounter = 1;
                                              pageIndex = 0;
                                              break;
                                          case 3:
                                              //退出游戏
                                              midlet.destroyApp(true);
                                              ((MIDlet)midlet).notifyDestroyed( );
                                              break;

                                          case 1:
                                               //读档
                                              loadSaveSlot();
                                              if(playerStats[0] == 0) //如果读档为空
                                              {
                                                  int g = 0;
                                                  do
                                                  { //清空人物属性
                                                      if(g >= playerStats.length)
                                                          break;
                                                      playerStats[g] = 0;
                                                      g++;
                                                  } while(true);
                                               
                                                  playerStats[0] = 1;
                                                  playerStats[2] = 28;
                                                  playerStats[1] = 28;
                                                  playerStats[4] = 2;
                                                  playerStats[3] = 2;
                                                  playerStats[5] = 1;
                                                  playerStats[6] = 3;
                                                  playerStats[7] = 3;
                                                  playerStats[8] = 4;
                                                  playerStats[15] = 60;
                                                  playerStats[18] = 3;
                                                  playerStats[19] = 4;
                                                  playerStats[20] = 4;
                                                  playerStats[30] = playerStats[18];
                                                  playerStats[31] = playerStats[19];
                                                  playerStats[32] = playerStats[20];
                                                  addItem(71); //药草
                                                  addItem(31); //背心
                                                  addItem(2);  //小刀
                                                  toggleEquip(null, 2, false);
                                                  toggleEquip(null, 3, false);
                                                  frameCounter = 9;
                                                  flushScreen();
                                                  //等待battleActive被置为true
                                                  do
                                                      if(battleActive)
                                                          break;
                                                  while(true);
                                              }
                                              _tu = null;
                                              battleActive = false;
                                              frameCounter = 4;
                                              redraw = true;
                                              dirty = false;
                                              for(int h = 0; h < 260; h++)
                                                  if(playerStats[200 + h] != 0 &&
                                                     eventMap[playerStats[200 + h] & 0xffff][0] != -1)
                                                      eventMap[playerStats[200 + h] & 0xffff][0] = (short)(playerStats[200 + h] >> 16 & 0xffff);

                                              loadMap(0);
                                              backBuffer = Image.createImage(mapLayers[0][0].length, mapLayers[0].length);
                                              drawMiniMap();
                                              loadMap(playerStats[20]);
                                              for(int h = 0; h < escTable.length; h++)
                                                  if(escTable[h][8] == 100)
                                                  {
                                                      playerStats[520] = escTable[h][5] << 16 | escTable[h][6] << 8 | escTable[h][7];
                                                      break;
                                                  }

                                              layout[5] = 1;
                                              break;
                                          case 0:
                                               //开始游戏
                                              int f = 0;
                                              do
                                              { //清空人物属性
                                                  if(f >= playerStats.length)
                                                      break;
                                                  playerStats[f] = 0;
                                                  f++;
                                              } while(true);
                                   
                                              playerStats[0] = 1;
                                              playerStats[2] = 28;
                                              playerStats[1] = 28;
                                              playerStats[4] = 2;
                                              playerStats[3] = 2;
                                              playerStats[5] = 1;
                                              playerStats[6] = 3;
                                              playerStats[7] = 3;
                                              playerStats[8] = 4;
                                              playerStats[15] = 60;
                                              playerStats[18] = 3;
                                              playerStats[19] = 4;
                                              playerStats[20] = 4;
                                              playerStats[30] = playerStats[18];
                                              playerStats[31] = playerStats[19];
                                              playerStats[32] = playerStats[20];
                                              addItem(71); //药草
                                              addItem(31); //背心
                                              addItem(2);  //小刀
                                              toggleEquip(null, 2, false);
                                              toggleEquip(null, 3, false);
                                              frameCounter = 9;
                                              flushScreen();
                                              //等待battleActive被置为true
                                              do
                                                  if(battleActive)
                                                      break;
                                              while(true);
                                              _tu = null;
                                              battleActive = false;
                                              frameCounter = 4;
                                              redraw = true;
                                              dirty = false;
                                              for(f = 0; f < 260; f++)
                                                 if(playerStats[200 + f] != 0 &&
                                                     eventMap[playerStats[200 + f] & 0xffff][0] != -1)
                                                     eventMap[playerStats[200 + f] & 0xffff][0] = (short)(playerStats[200 + f] >> 16 & 0xffff);

                                              loadMap(0);
                                              backBuffer = Image.createImage(mapLayers[0][0].length, mapLayers[0].length);
                                              drawMiniMap();
                                              loadMap(playerStats[20]);
                                              for(f = 0; f < escTable.length; f++)
                                                  if(escTable[f][8] == 100)
                                                  {
                                                     playerStats[520] = escTable[f][5] << 16 | escTable[f][6] << 8 | escTable[f][7];
                                                      break;
                                                  }

                                              layout[5] = 1;
                                              break;
                                          default:
                                              break;
                                          }
                                          firstRun = false;
                                      }
                                 }
                              }
                  	      catch(Exception ignored)
                          {
                          }
                          flushScreen();
                          bool1 = false;
                          layout[10] = keys;
                          break;
                      }
                  }
             }
        }
    }

}
