package com.soltator.monterey.location;

class Foo {
    // Field names are the keys of the JSON form ("a", "b") that the tests check
    private int a;
    private String b;
    
    public Foo(int number, String name) {
        this.a = number;
        this.b = name;
    }
    
    /**
     * Kept for reflective construction during JSON deserialization; it leaves b null.
     */
    @SuppressWarnings("unused")
    private Foo() {}
    
    @Override
    public boolean equals(Object o) {
        // Throws NullPointerException if this instance's b is null, for example after the no-arg
        // constructor.
        return o instanceof Foo && a == ((Foo)o).a && b.equals(((Foo)o).b);
    }
    
    @Override
    public int hashCode() {
        // Worked example: for b "abc" and a 123 this is "abc".hashCode()*31 + 123.
        return b.hashCode()*31  + a;
    }
}
