//脚本变量：名称与数值
public final class ScriptVariable {
    public String name;
    /**
     * Integer only; script arithmetic works on this value.
     */
    public int value;
}
