/*
 * Adds a three-argument JEP function that returns a default when a value is below a threshold:
 * FuncNormalValue(3, 10, 5) gives 5, while FuncNormalValue(12, 10, 5) gives 12.
 */
package com.jalvonor.common.search.engine.ranker.comparator;

import java.util.Stack;

import org.nfunk.jep.function.PostfixMathCommand;

/**
 * 函数设置，用于计算原始评分<p>
 * 当字段值小于某个门槛值的时候，直接返回默认值
 * 使用jep的 postfix方式进行函数定制
 */
public class FuncNormalValue extends PostfixMathCommand {

    public FuncNormalValue() {
        this.numberOfParameters = 3;
    }

    /**
     * 参数依次为字段值、门槛值、默认值
     * @param inStack
     */
    @Override
    public void run(Stack inStack) {
        // Arguments come off the stack in reverse order, the last one first.
        Object defaultValue = inStack.pop();
        Object limit = inStack.pop();
        Object popularity = inStack.pop();
        if((double)popularity< (double)limit) {
            inStack.push(defaultValue);
        }else {
            inStack.push(popularity);
        }
    }

}
