package com.alibaba.apm.heap.utils;

/**
 * Turns JVM type signatures into Java names: "Ljava/lang/String;" gives "java.lang.String", "[I"
 * gives "int[]" and "[[Ljava/lang/Object;" gives "java.lang.Object[][]". Any other text, such as a
 * thread name, is returned unchanged.
 */
public class TypeUtil {

    public static String rename(String signature) {
        if (signature == null) {
            return null;
        }
        int dims = 0;
        while (dims < signature.length() && signature.charAt(dims) == '[') {
            dims++;
        }
        String element = signature.substring(dims);
        String name = null;
        // Length > 2 needs at least one name character, so "L;" is returned unchanged.
        if (element.length() > 2 && element.charAt(0) == 'L' && element.endsWith(";")) {
            name = element.substring(1, element.length() - 1).replace('/', '.');
        } else if (dims > 0 && element.length() == 1) {
            name = primitive(element.charAt(0));
        }
        if (name == null) {
            // Unknown text, including an array of an unknown letter such as "[X", comes back
            // unchanged.
            return signature;
        }
        // arrays end in "]", which the dominator tree replaces with the element count
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    private static String primitive(char type) {
        switch (type) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            default: return null;
        }
    }
}
