/*
 * Plain bean that Firestore fills through its public no-arg constructor and the getter/setter
 * pair.
 */
package quasanix.deviceinfo.db.models;

/**
 * Firestore newFunctions集合的文档，functionName存放功能的key
 */
public class NewFunction {

    private String functionName;

    /**
     * Firestore's object mapping needs this constructor, so keep it if other constructors are
     * added.
     */
    public NewFunction() {
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
