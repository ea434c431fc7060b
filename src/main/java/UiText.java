/**
 * Holds the static strings the screens draw: soft-key labels such as okText and backText, the
 * loading prompt, the city name list that GameScreen hands to every RaceScene, and line arrays for
 * the introduction and contact pages. The fields are public and not final, so a change made
 * anywhere is seen by every screen.
 */
public class UiText {
	public static String confirmText = "确定";
	public static String returnText = "返回";
	
	public static String menuText = "菜单";
	
	public static String continueText = "继续";
	
	public static String okText = "确定";
	public static String pauseText = "暂停";
	public static String quitText = "退出";
	
	public static String backText = "返回";
	public static String saveText = "保存";
	public static String exitText = "退出";
	
	public static String selectText = "选择";

	public static String loadingText = "加载中...";

	public static String[] cityNames = {"上海浦东", "中国台北", "莫斯科", "美国纽约", "墨西哥", "埃及开罗",
											"威尼斯", "中国香港", "法国巴黎", "泰国曼谷"};
	
	public static String[] gameIntro = {"T《游戏简介》", "2011年新版《城市", "极速赛车》是风格", "独特的一款3D赛车",
										"游戏，游戏设有多", "种不同车型供玩家", "选择，提供多赛道", "供赛车手挑战。游",
										"戏画面精美，音效", "流畅，是一款不可", "多得的手机赛车游", "戏。超级赛车迷你",
										"们还在等什么呢？", "快来一展身手吧。",
										"T《按键操作》", "T左键/4:左转弯", "T右键/6:右转弯", "T#键:音效设置",
										"T左软键:菜单"};
	
	public static String[] contactInfo = {"游戏名称：", "城市极速赛车", "发行商：示例游戏", "客服电话：", "000-00000000",
										"客服邮箱：support", "@mail.example"};

}
