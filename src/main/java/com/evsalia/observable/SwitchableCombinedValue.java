package com.evsalia.observable;

/**
 * Аналогично CombinedValue, но позволяет задать новый источник для одного из входов во время работы
 */
public abstract class SwitchableCombinedValue<TIn1, TIn2, TOut> extends SwitchableCombinedBase<TIn1, TIn2, TOut> implements Value<TOut> {

    /**
     * Both inputs must be Values, including any set later, because the getters cast them.
     */
    public SwitchableCombinedValue(Value<TIn1> input1, Value<TIn2> input2) {
        super(input1, input2);
    }

    public Value<TIn1> getFirstInput() {
        return (Value<TIn1>)getFirstSource();
    }

    public Value<TIn2> getSecondInput() {
        return (Value<TIn2>)getSecondSource();
    }
}
