// Stand-in for Player Animator's Pair; Player Animator's own class is used in play.
package dev.kosmx.playerAnim.core.util;

public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
