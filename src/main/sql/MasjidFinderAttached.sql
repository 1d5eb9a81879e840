-- The attached database that app.data.DatabaseCopier copies from the assets on first start.
-- Nothing in the app queries it; its one table is the one DatabaseCopier.createTableSql names.
CREATE TABLE IF NOT EXISTS TEST_TABLE
(
 _ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,
 Name varchar(100),
 Address varchar(100),
 Phone varchar(100),
 Email varchar(100),
 Website varchar(100),
 Age INTEGER
 );
