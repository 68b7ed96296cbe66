// Stand-in for the host platform (kd.bos): a query entity, a main entity left-joined with other entities.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {
    private final String mainEntity;
    private final String entityAlias;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    // stand-in: how the example/tests declare a query entity over its main entity
    public QueryEntityType(String name, String mainEntity, String alias) {
        super(name);
        this.mainEntity = mainEntity;
        this.entityAlias = alias;
    }

    // stand-in: how the example/tests declare a join: rows of entity whose targetField equals the row's joinField
    public JoinEntity addJoin(String entity, String alias, String joinField, String targetField) {
        JoinEntity join = new JoinEntity(entity, alias, joinField, targetField);
        joinEntitys.add(join);
        return join;
    }

    // stand-in: read by the in-memory query
    public String getMainEntity() {
        return mainEntity;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(getName(), getName(), selectFields, filters, orderBys);
    }
}
