// Stand-in for the host platform (kd.bos): an entity joined into a query entity (alias.joinField = entity.targetField).
package kd.bos.entity;

public class JoinEntity {
    private final String entityName;
    private final String alias;
    private final String joinField;
    private final String targetField;

    // stand-in: created by QueryEntityType.addJoin
    public JoinEntity(String entityName, String alias, String joinField, String targetField) {
        this.entityName = entityName;
        this.alias = alias;
        this.joinField = joinField;
        this.targetField = targetField;
    }

    public String getAlias() {
        return alias;
    }

    // stand-in: read by the in-memory query
    public String getEntityName() {
        return entityName;
    }

    // stand-in: path on the query row (main fields or "<alias>.<field>") holding the join value
    public String getJoinField() {
        return joinField;
    }

    // stand-in: field of the joined entity matched against the join value
    public String getTargetField() {
        return targetField;
    }
}
