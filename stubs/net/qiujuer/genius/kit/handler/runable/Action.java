// Stand-in for the Genius kit's Action (a small Android library not served): work to run.
package net.qiujuer.genius.kit.handler.runable;

public interface Action {
    void call();
}
