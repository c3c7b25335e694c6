create table dept (code varchar(20) primary key, dept_name varchar(100));
create table person (name varchar(100) not null, age int, birthday timestamp, dept varchar(100));
create table op_log (msg varchar(200), amount int);
insert into dept values ('D1', 'Sales');
create alias add_log as 'void addLog(java.sql.Connection conn, String msg, Integer amount) throws java.sql.SQLException {
    java.sql.PreparedStatement ps = conn.prepareStatement("insert into op_log (msg, amount) values (?, ?)");
    ps.setString(1, msg);
    ps.setObject(2, amount);
    ps.execute();
}';
