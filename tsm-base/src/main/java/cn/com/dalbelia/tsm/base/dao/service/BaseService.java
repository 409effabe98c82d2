/*
 * Extends the MyBatis-Plus service so that each save gives an entity a key from the injected
 * IdGenerator when it lacks a positive one, and can route a row to a split table. After Spring
 * injects its dependencies, afterPropertiesSet runs init, which reads the entity class's table
 * name, key column and key property, plus an optional XTable annotation. These values, held in
 * fields, drive every later call. Single-row writes and saveBatch pass the entity to the table
 * strategy and hand its result to DynamicTableHelper before calling the superclass.
 */
package cn.com.dalbelia.tsm.base.dao.service;

import cn.com.dalbelia.tsm.base.annotation.XTable;
import cn.com.dalbelia.tsm.base.dao.IdGenerator;
import cn.com.dalbelia.tsm.base.mq.helper.DynamicTableHelper;
import cn.com.dalbelia.tsm.base.xtable.ITableStrategy;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.ExceptionUtils;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * 扩展Mybatis plus ServiceImpl
 */
public class BaseService<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> implements InitializingBean {

    /**
     * 主键生成器
     */
    @Autowired
    IdGenerator idGenerator;

    /**
     * 单例model class，初始化时赋值
     */
    protected Class<T> clazz = null;
    /**
     * 单例表名
     */
    protected String tableName = null;

    /**
     * 单例表的主键名
     */
    protected String keyColumn = null;
    /**
     * 单例model 主键字段
     */
    protected String keyField = null;
    /**
     * 切表字段名
     */
    protected String spitFiledName = null;
    /**
     * 切表策略
     */
    protected ITableStrategy tableStrategy = null;



    /**
     * The null check on clazz makes this run once. An XTable strategy class needs a public
     * no-argument constructor; its reflection exceptions propagate out of init.
     */
    public void  init() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        if (this.clazz  == null) {
            this.clazz =  currentModelClass();
            // The key column and key property come from MyBatis-Plus metadata for the entity
            // class.
            TableInfo tableInfo = TableInfoHelper.getTableInfo(clazz);
            this.tableName = tableInfo.getTableName();
            this.keyColumn = tableInfo.getKeyColumn();
            this.keyField = tableInfo.getKeyProperty();
            final XTable xTable = AnnotationUtils.findAnnotation(clazz, XTable.class);
            if (xTable != null) {
                this.spitFiledName = xTable.filed();
                this.tableStrategy = xTable.strategy().getDeclaredConstructor().newInstance();
            }
        }
    }


    @Override
    public void afterPropertiesSet() throws Exception {

        // Runs after injection, so idGenerator is set before any save can generate keys.
        init();
    }

    //反射设置value
    public void setMethodValue(T entity, String field, Object value) {
        Class<?> cls = entity.getClass();
        try {
            // getDeclaredField looks only at the entity's own class, so a field declared in a
            // parent class raises NoSuchFieldException.
            Field field1 = cls.getDeclaredField(field);
            field1.setAccessible(true);
            field1.set(entity,value);
        } catch (IllegalAccessException e) {
            // Each reflection failure is rethrown as a MyBatis-Plus exception naming the entity
            // class.
            throw ExceptionUtils.mpe("Error: Cannot execute a private method. in %s.  Cause:", e, cls.getSimpleName());

        } catch  (NoSuchFieldException e) {
            throw ExceptionUtils.mpe("Error: NoSuchFieldException in %s.  Cause:", e, cls.getSimpleName());

        } catch (SecurityException e) {
            throw ExceptionUtils.mpe("Error: SecurityException on setMethodValue in %s.  Cause:", e, cls.getSimpleName());
        }
    }


    /**
     * 设置 程序自定义id
     * @param entity
     */
    public void setKeyFieldValue(T entity){
        final Object idVal = ReflectionKit.getFieldValue(entity, keyField);
        // The key is read as a long, so the key field holds a Long. Null, 0 or a negative value
        // gets a new id, while 42 is kept.
        if (idVal == null || (long)idVal < 1L){
            final long id = idGenerator.generate(tableName, keyColumn);
            setMethodValue(entity, keyField, id);
        }
    }


    @Override
    public boolean save(T entity) {

        // The key is set before the strategy runs, so a strategy that reads the key sees the final
        // value.
        setKeyFieldValue(entity);
        // Without XTable the strategy is null and the default table name is used.
        if(tableStrategy!=null){
            DynamicTableHelper.setTable(tableStrategy.table(entity,spitFiledName));
        }
        return super.save(entity);
    }

    @Override
    public boolean updateById(T entity) {
        if(tableStrategy!=null){
            DynamicTableHelper.setTable(tableStrategy.table(entity,spitFiledName));
        }
        return super.updateById(entity);
    }

    /**
     * This is an overload taking the entity, not its id. The key property's value supplies the id
     * and the strategy gets the entity.
     */
    public boolean removeById(T entity){
        Object idVal = ReflectionKit.getFieldValue(entity, keyField);
        // A missing or non-positive key returns false without touching the database.
        if(idVal == null || (long)idVal <= 0L){
            return false;
        }
        if(tableStrategy!=null){
            DynamicTableHelper.setTable(tableStrategy.table(entity,spitFiledName));
        }
        // The value is cast to Long so that the superclass's id-based removeById is called and not
        // this overload.
        return super.removeById((Long) idVal);
    }

    /**
     * 批量生成主键值
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveBatch(Collection<T> entityList, int batchSize) {

        // An empty or null collection skips key generation and table selection but is still passed
        // to the superclass.
        if (!CollectionUtils.isEmpty(entityList)) {
            for (T anEntityList : entityList) {
                // Every entity gets its key before insertion, so the batch needs no generated keys
                // from the database.
                setKeyFieldValue(anEntityList);
            }
            // The batch reuses one prepared insert, so the first entity's table serves the batch.
            if(tableStrategy!=null){
                DynamicTableHelper.setTable(tableStrategy.table(entityList.iterator().next(),spitFiledName));
            }
        }
        return super.saveBatch(entityList, batchSize);
    }

    /**
     * 批量生成主键值，并且批量插入或更新
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveOrUpdateBatch(Collection<T> entityList, int batchSize) {
        if (!CollectionUtils.isEmpty(entityList)) {
            for (T anEntityList : entityList) {
                // Entities without a positive key get one here. The superclass then decides insert
                // or update for each row, so these new keys go through the same path as existing
                // ones.
                setKeyFieldValue(anEntityList);
            }
        }
        return super.saveOrUpdateBatch(entityList, batchSize);
    }
}
