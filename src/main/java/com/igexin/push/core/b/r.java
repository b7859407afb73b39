package com.igexin.push.core.b;

class r extends com.igexin.push.b.d {
    final g b;
    final String a;

    r(g owner, String value) {
        this.b = owner;
        this.a = value;
    }

    @Override
    public void a() {
        g.access$5700(g.a(), c_3, 23, g.access$8600(this.b, this.a));
    }
}
