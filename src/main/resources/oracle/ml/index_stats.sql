with
  function getIndexStats(coll_name varchar2) return clob
  is
    tab_owner    varchar2(128);
    tab_name     varchar2(128);
    statistics   varchar2(4000);
    idx_stats    json_object_t;
    idx_ml_name  varchar2(4000);
    prefix       varchar2(4000) := '$ora:' || coll_name || '.';
    idx          json_object_t;
    idx_list     json_array_t := new json_array_t;
  begin
    select object_schema, object_name into tab_owner, tab_name
      from user_soda_collections where uri_name = coll_name;
    for i in (select index_name, uniqueness, status from all_indexes
              where table_owner = tab_owner and table_name = tab_name) loop
      dbms_soda_admin.get_index_statistics(coll_name, i.index_name, false, statistics);
      idx_stats := json_object_t.parse(statistics);
      idx_ml_name := idx_stats.get_string('name');
      if idx_ml_name like prefix || '%' then
        idx_ml_name := substr(idx_ml_name, length(prefix) + 1);
      end if;
      idx := new json_object_t;
      idx.put('name', idx_ml_name);
      idx.put('indexName', i.index_name);
      idx.put('unique', i.uniqueness = 'UNIQUE');
      idx.put('status', i.status);
      idx.put('size', idx_stats.get_object('indexBlocks').get_number('usedSize'));
      idx_list.append(idx);
    end loop;
    return idx_list.to_clob;
  end;