/*
 * Runs a fixed list of Ops in the order they were added, passing each one the previous output. The
 * Builder collects the ops and records where each runtime class appears. Both constructors are
 * protected, so pipelines are built through subclasses.
 */
package app.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pipeline<T> {
    protected final List<Op<T>> ops;
    protected final Map<String, List<Integer>> opIndex;

    protected Pipeline(Builder<T> builder){
        // The pipeline keeps the builder's own list, not a copy of it.
        ops = builder.ops;
        opIndex = Collections.unmodifiableMap(builder.opIndex);
    }

    public T process(T input){
        // With no ops, the input is returned unchanged.
        for(Op<T> op : ops) input = op.apply(input);

        return input;
    }

    public static class Builder<T>{
        private final List<Op<T>> ops = new ArrayList<>();
        private final Map<String, List<Integer>> opIndex = new HashMap<>();

        protected Builder(){

        }

        public Builder<T> addOp(Op<T> op){
            preconditions.Preconditions.checkNotNull(op, "Adding null Op is illegal.");

            ops.add(op);

            String opClass = op.getClass().getName();
            if(!opIndex.containsKey(opClass)) opIndex.put(opClass, new ArrayList<Integer>());
            // Positions are grouped by class name. For example, adding A, B and then A gives {A:
            // [0, 2], B: [1]}.
            opIndex.get(opClass).add(ops.size() - 1);

            return this;
        }
    }
}
