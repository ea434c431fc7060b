/**
 * 菜单项动作名，按MenuScreen.handleAction匹配，顺序对应main.png和game.png的行
 */
public class MenuItems {
    /**
     * MenuTest and ExitTest reach items by these positions, so reordering changes their key paths.
     */
    public static String[] mainItems = {"new", "set", "help", "about", "score", "more", "exit"};
    public static String[] gameItems = {"continue", "set", "help", "main", "exit"};
}
