// Stand-in for the host platform (kd.bos): decimal field (values are BigDecimal).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private int scale = 2;
    private String controlPropName;

    public int getScale() {
        return scale;
    }

    // stand-in: how the example/tests build metadata
    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    // stand-in: how the example/tests name the currency field of an amount/price field
    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    @Override
    public String getClientType() {
        return "number";
    }
}
