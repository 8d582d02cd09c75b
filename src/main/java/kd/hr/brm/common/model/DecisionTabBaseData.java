/*
 * Immutable pair compared on both fields, so equal number and name give equal hash codes and it
 * can key hash maps and sets.
 */
package kd.hr.brm.common.model;

import java.util.Objects;

/**
 * 决策表单元格引用的基础数据：编码和名称（单元格写作“编码|名称”时）
 */
public class DecisionTabBaseData {
    private final String number;
    private final String name;

    public DecisionTabBaseData(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DecisionTabBaseData)) {
            return false;
        }
        DecisionTabBaseData data = (DecisionTabBaseData) other;
        return Objects.equals(number, data.number) && Objects.equals(name, data.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name);
    }

    @Override
    public String toString() {
        // A null name prints the number alone: ("AO02", null) gives "AO02", while ("AO02", "研发中心")
        // gives "AO02|研发中心".
        return name == null ? number : number + "|" + name;
    }
}
