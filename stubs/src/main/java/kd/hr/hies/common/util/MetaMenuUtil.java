// Stand-in for the HR module kd.hr.hies: entity metadata lookups (entities of a form, query-entity members, model type).
package kd.hr.hies.common.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.JoinEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetaMenuUtil {

    public static Set<String> getAllEntityNumber(String entityNumber) {
        return getAllEntityNumber(Collections.singleton(entityNumber));
    }

    // 实体本身及其全部分录实体
    public static Set<String> getAllEntityNumber(Set<String> entityNumbers) {
        Set<String> all = new LinkedHashSet<>();
        for (String number : entityNumbers) {
            all.add(number);
            MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
            if (type != null) {
                all.addAll(type.getAllEntities().keySet());
            }
        }
        return all;
    }

    public static String getModelType(String entityNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (type instanceof QueryEntityType) {
            return "QueryListModel";
        }
        return type instanceof BillEntityType ? "BillFormModel" : "BaseFormModel";
    }

    // 查询实体关联的实体：主实体与全部关联实体
    public static Set<String> getQueryEntityNumbers(String entityNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (type instanceof QueryEntityType) {
            QueryEntityType query = (QueryEntityType) type;
            numbers.add(query.getMainEntity());
            for (JoinEntity join : query.getJoinEntitys()) {
                numbers.add(join.getEntityName());
            }
        } else {
            numbers.add(entityNumber);
        }
        return numbers;
    }
}
