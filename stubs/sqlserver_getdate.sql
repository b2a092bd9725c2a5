-- Stand-in only: HSQLDB in its SQL Server mode (sql.syntax_mss=true) stands in for SQL Server in
-- the tests, and it has no GETDATE(), which SqlServerAdapter puts in place of NOW(). This function
-- gives it one. A real SQL Server has GETDATE() built in and does not need this file.
CREATE FUNCTION GETDATE() RETURNS TIMESTAMP RETURN CURRENT_TIMESTAMP;
