package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's base of data entities.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
