package app.pipeline;

/**
 * Fixes Op to y8.a_2 so image steps can be chained together.
 */
public interface ImageOp extends Op<y8.a_2> {
    y8.a_2 apply(y8.a_2 input);
}
