package com.igexin.push.core.b;

class x extends com.igexin.push.b.d {
    final g a;

    x(g owner) {
        this.a = owner;
    }

    @Override
    public void a() {
        g instance = g.a();
        // Slot 2 goes through access$5100 with the raw value, unlike slots 1 and 20.
        g.access$5100(instance, c_3, 2, com.igexin.push.core.g.y);
        g.access$5700(instance, c_3, 1, g.access$8600(this.a, String.valueOf(com.igexin.push.core.g.q_2)));
        g.access$5700(instance, c_3, 20, g.access$8600(this.a, com.igexin.push.core.g.r));
        this.a.f();
    }
}
