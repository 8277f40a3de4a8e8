CREATE TABLE eco_record (recordId INTEGER PRIMARY KEY, userId TEXT, carId TEXT, startTime TEXT, endTime TEXT);
CREATE TABLE eco_record_detail (id INTEGER PRIMARY KEY, recordId INTEGER, userId TEXT, carId TEXT, lng INTEGER, lat INTEGER, recordTime TEXT, fuelConsuming REAL, speed REAL);
